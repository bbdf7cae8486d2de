package com.zalnelin.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// SKELETON: to be replaced (issue 4)
@CapacitorPlugin(name = "Guard")
public class GuardPlugin extends Plugin {
}
