package jp.co.dalvozo.mcbook.interfaces;

public abstract interface ViewportController
{
    public abstract void resetViewport();
    public abstract void scrollNext();

    public abstract boolean isAtStart();
    public abstract boolean isAtEnd();
    /**
     * Sets the lock that isScrollLocked reports.
     */
    public abstract void setScrollLocked(boolean isLocked);
    public abstract boolean isScrollLocked();
}
