/*
 * Builds each application image on its first request as a solid white RGB image of the size its
 * getter asks for, and keeps it in a name-keyed map so that later calls share one ImageIcon. Every
 * public getter goes through get, either directly or through treeIcon (16x16) or banner (480x180
 * frames named by number). Because get is synchronized, the lazy filling of the shared map is
 * serialized across threads, and two threads asking for the same name at once still receive one
 * icon.
 */
package com.pelravex.hbaconfig.images;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * The images of the application. Each getter returns the same icon on every call. The artwork is
 * not part of this code base, so each image is a blank (white) placeholder of the size the screens
 * are laid out for: 16x16 for tree and status icons, 32x32 for the application icon, 160x50 for
 * the status area banner and 480x180 for the welcome banner frames.
 */
public final class ImageCache {

    /**
     * Keyed by image name and guarded by the class lock that get holds; get is the only code that
     * reads or writes it.
     */
    private static final Map<String, ImageIcon> CACHE = new HashMap<String, ImageIcon>();

    private ImageCache() {
    }

    /**
     * The size counts only on the first call for a name: a later call with the same name but
     * another size returns the cached icon unchanged.
     */
    private static synchronized ImageIcon get(String name, int width, int height) {
        ImageIcon icon = CACHE.get(name);
        if (icon == null) {
            // TYPE_INT_RGB has no alpha channel, so every pixel is opaque; the fill that follows
            // turns the whole image white.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            // The Graphics taken from the image holds resources until disposed; the pixels already
            // drawn stay in the image.
            g.dispose();
            // The name is set as the icon's description and is also the cache key, so each
            // distinct name yields exactly one ImageIcon.
            icon = new ImageIcon(image, name);
            CACHE.put(name, icon);
        }
        return icon;
    }

    /**
     * Every tree, status and button icon in this class uses this 16x16 size.
     */
    private static ImageIcon treeIcon(String name) {
        return get(name, 16, 16);
    }

    /**
     * The frame number forms the cache key, so frame 3 is cached as "AttoBlurBanner3"; any int
     * makes its own 480x180 entry, though only 0 to 7 have getters.
     */
    private static ImageIcon banner(int frame) {
        return get("AttoBlurBanner" + frame, 480, 180);
    }

    /** The application icon. */
    public static ImageIcon getAttoIcon() {
        // At 32x32 it is the largest square icon here, and the About box takes it through
        // ProductInfo.
        return get("AttoIcon", 32, 32);
    }

    /** The banner left of the status area. */
    public static ImageIcon getAttoLogoInsetBanner() {
        // A 160x50 image, the only one with this size.
        return get("AttoLogoInsetBanner", 160, 50);
    }

    /** The frames of the welcome animation, first to last. */
    public static ImageIcon getAttoBlurBanner0() {
        // Eight getters, frames 0 to 7, each returning its own cached 480x180 image through
        // banner.
        return banner(0);
    }

    public static ImageIcon getAttoBlurBanner1() {
        return banner(1);
    }

    public static ImageIcon getAttoBlurBanner2() {
        return banner(2);
    }

    public static ImageIcon getAttoBlurBanner3() {
        return banner(3);
    }

    public static ImageIcon getAttoBlurBanner4() {
        return banner(4);
    }

    public static ImageIcon getAttoBlurBanner5() {
        return banner(5);
    }

    public static ImageIcon getAttoBlurBanner6() {
        return banner(6);
    }

    public static ImageIcon getAttoBlurBanner7() {
        return banner(7);
    }

    /**
     * Each icon getter below passes a distinct name, so each gets a separate cached ImageIcon even
     * though all are 16x16 and plain white.
     */
    public static ImageIcon getLocalHostIcon() {
        return treeIcon("LocalHostIcon");
    }

    public static ImageIcon getRemoteHostIcon() {
        return treeIcon("RemoteHostIcon");
    }

    public static ImageIcon getAttoHbaIcon() {
        return treeIcon("AttoHbaIcon");
    }

    public static ImageIcon getGenericAttoHbaIcon() {
        return treeIcon("GenericAttoHbaIcon");
    }

    public static ImageIcon getPlainHbaIcon() {
        return treeIcon("PlainHbaIcon");
    }

    public static ImageIcon getAttoThunderboltIcon() {
        return treeIcon("AttoThunderboltIcon");
    }

    public static ImageIcon getAttoVirtualBusIcon() {
        return treeIcon("AttoVirtualBusIcon");
    }

    public static ImageIcon getChannelIcon() {
        return treeIcon("ChannelIcon");
    }

    public static ImageIcon getDisksIcon() {
        return treeIcon("DisksIcon");
    }

    public static ImageIcon getScsiDeviceIcon() {
        return treeIcon("ScsiDeviceIcon");
    }

    public static ImageIcon getScsiProcessorIcon() {
        return treeIcon("ScsiProcessorIcon");
    }

    public static ImageIcon getGreenLightIcon() {
        return treeIcon("GreenLightIcon");
    }

    public static ImageIcon getYellowLightIcon() {
        return treeIcon("YellowLightIcon");
    }

    public static ImageIcon getRedLightIcon() {
        return treeIcon("RedLightIcon");
    }

    public static ImageIcon getClockIcon() {
        return treeIcon("ClockIcon");
    }
    public static ImageIcon getRedXIcon() {
        return treeIcon("RedXIcon");
    }
    public static ImageIcon getRefreshIcon() {
        return treeIcon("RefreshIcon");
    }
    public static ImageIcon getResetIcon() {
        return treeIcon("ResetIcon");
    }
    public static ImageIcon getWandGreenPlusIcon() {
        return treeIcon("WandGreenPlusIcon");
    }
    public static ImageIcon getNoLightIcon() {
        return treeIcon("NoLightIcon");
    }
    public static ImageIcon getFlashGreenLightIcon() {
        return treeIcon("FlashGreenLightIcon");
    }
    public static ImageIcon getFloppyDiskIcon() {
        return treeIcon("FloppyDiskIcon");
    }
    /** The picture beside the scheduling wizard's pages. */
    public static ImageIcon getWandClockImage() {
        // Wizard pictures are 48x48, which is none of the sizes treeIcon or banner produce, so
        // they call get directly.
        return get("WandClockImage", 48, 48);
    }
    public static ImageIcon getRedPlusIcon() {
        return treeIcon("RedPlusIcon");
    }
    public static ImageIcon getPlainMagnifyingGlassIcon() {
        return treeIcon("PlainMagnifyingGlassIcon");
    }
    public static ImageIcon getGreenPlusMagnifyingGlassIcon() {
        return treeIcon("GreenPlusMagnifyingGlassIcon");
    }
    public static ImageIcon getGraphIcon() {
        return treeIcon("GraphIcon");
    }
    public static ImageIcon getRedCancelIcon() {
        return treeIcon("RedCancelIcon");
    }
    public static ImageIcon getGreenPlusIcon() {
        return treeIcon("GreenPlusIcon");
    }
    public static ImageIcon getBlueForwardArrowIcon() {
        return treeIcon("BlueForwardArrowIcon");
    }
    public static ImageIcon getRaidGroupIcon() {
        return treeIcon("RaidGroupIcon");
    }
    public static ImageIcon getStartIcon() {
        return treeIcon("StartIcon");
    }
    public static ImageIcon getPauseIcon() {
        return treeIcon("PauseIcon");
    }
    /** The pictures beside the RAID wizards' pages. */
    public static ImageIcon getArrowsBlueDisksImage() {
        // Each RAID wizard picture is cached under its own name at 48x48, like the scheduling
        // wizard's.
        return get("ArrowsBlueDisksImage", 48, 48);
    }
    public static ImageIcon getInsertBlueDiskImage() {
        return get("InsertBlueDiskImage", 48, 48);
    }
    public static ImageIcon getBlueDisksArrowsImage() {
        return get("BlueDisksArrowsImage", 48, 48);
    }
    public static ImageIcon getWandBlueDisksImage() {
        return get("WandBlueDisksImage", 48, 48);
    }
    public static ImageIcon getAddBlueDiskImage() {
        // Like every getter here, the first call creates the image and each later call returns
        // that same ImageIcon.
        return get("AddBlueDiskImage", 48, 48);
    }
}
