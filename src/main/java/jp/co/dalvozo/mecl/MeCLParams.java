/*
 * Holds two integer layout settings, direction and ruby, with copy and comparison helpers.
 */
package jp.co.dalvozo.mecl;

public class MeCLParams
{
	private int direction;
	private int ruby;
	
	public MeCLParams()
	{
	}
	
	public MeCLParams(MeCLParams params)
	{
		set(params);
	}
	
	public int getDirection()
	{
		return direction;
	}
	
	public int getRuby()
	{
		return ruby;
	}
	
	/**
	 * True when either setting differs from params; a null argument yields false.
	 */
	public boolean isReComposition(MeCLParams params)
	{
		return params == null ? false : direction != params.direction || ruby != params.ruby;
	}
	
	/**
	 * Copies both values; params must not be null.
	 */
	public void set(MeCLParams params)
	{
		direction = params.direction;
		ruby = params.ruby;
	}
	
	public void setDirection(int direction)
	{
		this.direction = direction;
	}
	
	public void setRuby(int ruby)
	{
		this.ruby = ruby;
	}
	
	@Override
	public String toString()
	{
		return String.format("direction=%d;ruby=%d", direction, ruby);
	}
}
