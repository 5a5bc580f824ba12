// Stand-in for the fancy-dialog library (not served by a registry here).
package com.shashank.sony.fancydialoglib

enum class Icon { Visible, Gone }

enum class Animation { POP, SIDE, SLIDE }
