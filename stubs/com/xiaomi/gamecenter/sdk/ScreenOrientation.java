// Stand-in for the game-center service SDK's screen orientation of the game.
package com.xiaomi.gamecenter.sdk;

public enum ScreenOrientation {
    vertical
}
