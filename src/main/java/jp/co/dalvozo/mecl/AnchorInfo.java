package jp.co.dalvozo.mecl;

/**
 * A touched anchor: its attribute text (link target, audio path, note key ...), its attribute
 * type and the text number it belongs to (-1 when none).
 */
public class AnchorInfo
{
	private final String attrText;
	private final int attrType;
	private final int textNo;

	public AnchorInfo(String attrText, int attrType, int textNo)
	{
		this.attrText = attrText;
		this.attrType = attrType;
		this.textNo = textNo;
	}

	public String getAttrText()
	{
		return attrText;
	}

	public int getAttrType()
	{
		return attrType;
	}
}
