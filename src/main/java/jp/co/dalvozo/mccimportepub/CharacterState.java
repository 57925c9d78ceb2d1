/*
 * Mutable per-character layout flags that are copied to and from int arrays, one slot per field,
 * with booleans stored as 1 or 0. toArray fills slots 0 to 11, while fromArray reads those slots
 * and also slot 12 into returnValue. An array for toArray needs at least 12 elements and one for
 * fromArray needs at least 13. isPageBreak, charSizeType and returnValue are private and can be
 * reached only through these arrays and toString.
 */
package jp.co.dalvozo.mccimportepub;

public final class CharacterState {

	public boolean	isSkip;
	public boolean	isPreForm;
	public boolean	isParagTop;
	public boolean	isLineBreak;
	public boolean	needBreak;
	public boolean	isHashira;
	public boolean	isTable;
	public int		liveWhiteSpace;

	private boolean	isPageBreak;
	private int		charSizeType;
	
	public int		charFeedType;
	public int		lineFeedType;

	private int returnValue;

	public CharacterState() {
		isSkip = false;
		isPreForm = false;
		isParagTop = false;
		isLineBreak = false;
		needBreak = false;
		isHashira = false;
		isTable = false;
		liveWhiteSpace = 0;
		isPageBreak = false;
		charSizeType = 0;
		charFeedType = 0;
		lineFeedType = 0;
		returnValue = 0;
	}

	public void	toArray(int[] array) {
		array[0] = (isSkip ? 1 : 0);
		array[1] = (isPreForm ? 1 : 0);
		array[2] = (isParagTop ? 1 : 0);
		array[3] = (isLineBreak ? 1 : 0);
		array[4] = (needBreak ? 1 : 0);
		array[5] = (isHashira ? 1 : 0);
		array[6] = (isTable ? 1 : 0);
		array[7] = liveWhiteSpace;
		array[8] = (isPageBreak ? 1 : 0);
		array[9] = charSizeType;
		array[10] = charFeedType;
		array[11] = lineFeedType;
	}

	/**
	 * Any non-zero slot reads as true, so a round trip turns 5 into true and then into 1.
	 */
	public void fromArray(int[] array) {
		isSkip = (array[0] != 0);
		isPreForm = (array[1] != 0);
		isParagTop = (array[2] != 0);
		isLineBreak = (array[3] != 0);
		needBreak = (array[4] != 0);
		isHashira = (array[5] != 0);
		isTable = (array[6] != 0);
		liveWhiteSpace = array[7];
		isPageBreak = (array[8] != 0);
		charSizeType = array[9];
		charFeedType = array[10];
		lineFeedType = array[11];
		returnValue = array[12];
	}

    @Override
    public String toString() {
        // The size and feed types print as two-digit hex, e.g. 10 shows as 0x0a.
        return "{ isSkip=" + isSkip + ", isPreForm=" + isPreForm + ", isParagTop=" + isParagTop + ", isLineBreak=" + isLineBreak + ", needBreak=" + needBreak
              + ", isHashira=" + isHashira + ", isTable=" + isTable + ", liveWhiteSpace=" + liveWhiteSpace + ", isPageBreak=" + isPageBreak 
              + ", charSizeType=" + String.format("0x%02x", charSizeType) + ", charFeedType=" + String.format("0x%02x", charFeedType) + ", lineFeedType=" + String.format("0x%02x", lineFeedType) 
              + ", returnValue=" + returnValue + " }";
    }
}
