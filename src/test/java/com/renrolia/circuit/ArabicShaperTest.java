package com.renrolia.circuit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArabicShaperTest
{
	@Test
	public void joinedLettersTakeTheirFormsAndAreReversed()
	{
		// beh + beh: initial and final forms, drawn from the left
		assertEquals("\uFE90\uFE91", ArabicShaper.shapeArabic("\u0628\u0628"));
		// alef does not join the next letter: the last beh stands alone
		assertEquals("\uFE8F\uFE8E\uFE91", ArabicShaper.shapeArabic("\u0628\u0627\u0628"));
		// lam + alef become one ligature
		assertEquals("\uFEFB", ArabicShaper.shapeArabic("\u0644\u0627"));
	}
	
	@Test
	public void latinWordsAndDigitsKeepTheirOrder()
	{
		// The Arabic word is reversed and ends up at the right, while "Circuit 2" keeps its own
		// left-to-right order.
		assertEquals(" Circuit 2 \uFEE1\uFEFC\uFEB3", ArabicShaper.shapeArabic("\u0633\u0644\u0627\u0645 Circuit 2"));
		assertEquals("Hi", ArabicShaper.shapeArabic("Hi"));
	}
	
	@Test
	public void onlyAWordsLeadingPunctuationMovesToItsEnd()
	{
		// beh, full stop, beh, exclamation mark: the full stop stays between the letters
		assertEquals("!\uFE8F.\uFE8F", ArabicShaper.shapeArabic("\u0628.\u0628!"));
	}
	
	@Test
	public void nullGivesAnEmptyString()
	{
		// A null text shapes to an empty string instead of failing.
		assertEquals("", ArabicShaper.shapeArabic(null));
	}
}
