package com.galrivio.abdulahaljuhani;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's Application base class. The push service cannot be had
 * here, so this base registers for no pushes and adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
