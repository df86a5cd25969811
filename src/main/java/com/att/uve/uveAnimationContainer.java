package com.att.uve;

/**
 * An Animation Container gathers multiple animation steps together and describes the timing that the element plays them.
 */
public final class uveAnimationContainer extends XmlNode {

	public uveAnimationContainer(String name) {
		// Each container is an Animation element told apart only by its name.
		super("Animation");
		
		setName (name);
	}
	
	/**
	 * Adds an animation step to this container; null steps are ignored.
	 * @param animationStep
	 */
	public final void addAnimationStep(uveAnimationStep animationStep)
	{
		if(animationStep != null) {
			childNodes.add(animationStep);
		}
	}
}
