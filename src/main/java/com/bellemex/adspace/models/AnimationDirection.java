package com.bellemex.adspace.models;

/**
 * The way an ad grows or shrinks. The names are the animation names that
 * AdAnimationController looks up for an expand ("expandUp", "expandDown").
 */
public enum AnimationDirection {
	UP("expandUp"),
	DOWN("expandDown"),
	FULLSCREEN("fullscreen");

	private String animationName;

	AnimationDirection(String animationName) {
		this.animationName = animationName;
	}

	@Override
	public String toString() {
		return animationName;
	}
}
