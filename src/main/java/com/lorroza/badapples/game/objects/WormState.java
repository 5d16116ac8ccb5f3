/*
 * Lifecycle states that a worm's motion and animation methods switch on.
 */
package com.lorroza.badapples.game.objects;

enum WormState
{
	WORM_UNDEFINED, WORM_OUT, WORM_IN, WORM_DIE, WORM_JUMP, WORM_FALL
}
