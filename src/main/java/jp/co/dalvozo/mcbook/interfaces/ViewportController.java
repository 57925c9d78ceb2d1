package jp.co.dalvozo.mcbook.interfaces;

public abstract interface ViewportController
{
    public abstract void closePopups();
    public abstract void closeMenuView();

    public abstract boolean isSelectionMenuShown();
    public abstract boolean isSearchShown();
    /**
     * Locking hides the menus; unlocking toggles the search result list.
     */
    public abstract void setScrollLocked(boolean isLocked);
    public abstract boolean isMenuShown();
}
