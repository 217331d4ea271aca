// Stand-in for MagicIndicator's title view type (see MagicIndicator).
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * Empty here; the real interface has selection, enter and leave callbacks.
 */
public interface IPagerTitleView {
}
