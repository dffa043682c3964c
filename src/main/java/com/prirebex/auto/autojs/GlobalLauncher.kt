package com.prirebex.auto.autojs

import com.stardust.app.GlobalAppContext

/** The app's one Launcher. */
val GlobalLauncher: Launcher by lazy { Launcher(GlobalAppContext.get()) }
