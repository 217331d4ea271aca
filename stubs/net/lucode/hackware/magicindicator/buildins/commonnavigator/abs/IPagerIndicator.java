// Stand-in for MagicIndicator's indicator type (see MagicIndicator): told which page of how many shows.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerIndicator {
    /**
     * The real interface passes no count here.
     */
    void onPageSelected(int position, int count);
}
