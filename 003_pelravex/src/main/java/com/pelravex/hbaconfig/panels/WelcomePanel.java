/*
 * Shows a welcome message in a white, centred label inside a titled etched border, after first
 * playing a short sequence of banner images. The constructor builds the message text, lays out the
 * label and prepares a repeating Swing timer, while the field initializer has already loaded the
 * images. Each call to animate() restarts the timer, and each tick shows the next image until all
 * have been shown, then sets the text and stops. Each image comes from a resource named by a
 * per-index property when that resolves, otherwise from ImageCache.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.HBAConfigApp;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.system.OperatingSystem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

public class WelcomePanel extends JPanel {
    /**
     * Built once when the class loads, with the local operating system's name; used only as the
     * default when the Welcome.Text property is not set.
     */
    private static final String MESSAGE = "Welcome to the ATTO ConfigTool for " + OperatingSystem.getLocalInstance().getName() + ".";

    private final String message;

    private final JLabel messageLabel;
    private final Timer timer;

    private int imageIndex = 0;
    /**
     * Field initializers run before the constructor body, so all eight icons are resolved during
     * construction. imageIndex is never reset, so an animate() call after the sequence has ended
     * only sets the text again and stops on its first tick.
     */
    private ImageIcon blurImages[] = getBlurImages();

    public WelcomePanel() {
        super();

        String msg = HBAConfigApp.getOemProperty("Welcome.Text", MESSAGE);
        if (msg != null) {
            // Wrapping the text in HTML makes JLabel render it in bold.
            msg = "<html><body><b>" + msg + "</b></body></html>";
        }
        message = msg;

        // Starts with a single space; the real message is set only when the animation finishes.
        messageLabel = new JLabel(" ");
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        messageLabel.setOpaque(true);
        messageLabel.setBackground(Color.white);
        setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), "Welcome"));

        setLayout(new GridBagLayout());
        add(messageLabel, new GridBagConstraints(0, 0, 1, 1, 1d, 1d, GridBagConstraints.CENTER,
                                                 GridBagConstraints.BOTH,
                                                 new Insets(0, 0, 0, 0), 0, 0));

        // Ticks every 95 ms with no initial delay, so the first image shows at once. With eight
        // images, ticks one to eight show the images and tick nine sets the text, about 760 ms
        // after restart.
        timer = new Timer(95, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateAnimation();
            }
        });
        timer.setRepeats(true);
        timer.setInitialDelay(0);
    }

    public void animate() {
        timer.restart();
    }

    private void updateAnimation() {
        if (imageIndex == blurImages.length) {
            timer.stop();
            // The last icon stays set, and because the text position is centred the message is
            // drawn on top of that final image.
            messageLabel.setText(message);
        }
        else {
            messageLabel.setIcon(blurImages[imageIndex]);
            ++imageIndex;
        }
    }

    private ImageIcon[] getBlurImages() {
        final int numImages = 8;
        ImageIcon[] images = new ImageIcon[numImages];
        for (int i = 0; i < numImages; ++i) {
            ImageIcon oemImage = loadOemBlurImage(i);
            // Maps each index to the ImageCache getter of the same number, unless a
            // property-supplied image was found.
            switch(i) {
            case 0: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner0(); break;
            case 1: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner1(); break;
            case 2: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner2(); break;
            case 3: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner3(); break;
            case 4: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner4(); break;
            case 5: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner5(); break;
            case 6: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner6(); break;
            case 7: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner7(); break;
            }
        }
        return images;
    }

    private ImageIcon loadOemBlurImage(int index) {
        String resource = HBAConfigApp.getOemProperty("Welcome.Fade" + index, null);
        // An empty property value is treated like a missing one. getResource resolves the path
        // against this class's package unless it starts with "/", and an unresolved path falls
        // back to the built-in image.
        if (resource != null && !"".equals(resource)) {
            URL url = WelcomePanel.class.getResource(resource);
            if (url != null) {
                return new ImageIcon(url);
            }
        }
        return null;
    }
}
