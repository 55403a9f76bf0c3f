/*
 * Fixed mask slot that always writes its own character whatever input arrives, and counts input as
 * valid only when it equals that character.
 */
package com.dalledor.apps.iform.core.activities.editors;

class LiteralCharacter extends MaskCharacter {
	private char mLiteralCharacter;

	public LiteralCharacter(MaskFormatter formatter, char literal) {
		super(formatter);

		mLiteralCharacter = literal;
	}

	public boolean isLiteral() {
		return true;
	}

	public char getChar(char aChar) {
		return mLiteralCharacter;
	}

	public String getRegExp() {
		String escaped;

		// '[', ']' and '^' get a backslash so that the one-character class matches them literally.
		if (mLiteralCharacter == '[' || mLiteralCharacter == ']' || mLiteralCharacter == '^')
			escaped = "\\" + mLiteralCharacter;
		else
			escaped = "" + mLiteralCharacter;

		return "[" + escaped + "]";
	}
	
	@Override
	public char getHint() {
		return mLiteralCharacter;
	}
}
