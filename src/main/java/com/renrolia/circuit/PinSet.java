/*
 * Holds one letter together with its final, initial, medial and isolated forms as public, mutable
 * fields set by the constructor.
 */
package com.renrolia.circuit;

final class PinSet {
	
	public char letter;
	public char finalForm;
	public char initialForm;
	public char medialForm;
	public char isolatedForm;
	
	public PinSet(char letter, char finalForm, char initialForm, char medialForm, char isolatedForm) {
		this.letter  = letter;
		this.finalForm = finalForm;
		this.initialForm  = initialForm;
		this.medialForm = medialForm;
		this.isolatedForm  = isolatedForm;
	}
}
