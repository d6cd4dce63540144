/*
 * Hosts the Flutter UI, adding nothing to FlutterActivity's default behaviour.
 */
package com.solmelix.smart_classroom

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
