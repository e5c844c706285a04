/*
 * Empty Animation subclass that adds nothing to android's Animation.
 */
package ru.evvalin.archmage.android.activity.game.animation;

import android.view.animation.Animation;

public class CardsAnimation extends Animation {
}
