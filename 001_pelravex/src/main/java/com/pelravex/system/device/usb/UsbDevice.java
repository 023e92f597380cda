/*
 * Wraps a USB device, or one interface of it, as a Device whose descriptor values come from a
 * UsbDevice.Properties object passed in by the caller. The constructor reads those properties once
 * to build the name handed to the superclass plus three display strings (vendor, location and
 * revision), and the getters return these cached strings, while toString and getDeviceType read
 * the properties afresh on each call. The nested Factory takes generic properties, picks
 * UsbHIDevice, UsbHubDevice, UsbMassStorageDevice or plain UsbDevice by the interface class, and
 * wraps the result in a Probe. A static initializer registers that factory against UsbDevice.class
 * when this class is initialized.
 */
package com.pelravex.system.device.usb;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

/**
 * This is the com.pelravex.system implementation of the generic Java
 * USB device interface.
 * This class represents the functionality for all USB devices.
 * Other USB devices (such as HID, mass storage, and hub) are derived
 * from this class.
 * <p>
 * The device instance is chosen by a factory registered with
 * {@link SystemObject#registerBaseClassFactory}, based on the interface class.
 */
public class UsbDevice extends Device {

    /**
     * Read-only view of the descriptor fields of one device interface, each value widened to an
     * int or long. The constructor keeps the implementation it is given in the public properties
     * field. Two getters use -1 for an unknown value, getDeviceRevision and getLocation, and the
     * constructor tests for exactly that value before decoding either of them.
     */
    public static interface Properties extends SystemObject.Properties {

        /**
         * Return the USB specification revision, cast to an <code>int</code>.
         */
        int getSpecRevision();

        /**
         * Return the device class, cast to an <code>int.</code>
         */
        int getDeviceClass();

        /**
         * Return the device subclass, cast to an <code>int.</code>
         */
        int getDeviceSubClass();

        /**
         * Return the device protocol, cast to an <code>int.</code>
         */
        int getDeviceProtocol();

        /**
         * Return the max packet size0, cast to an <code>int.</code>
         */
        int getMaxPacketSize0();

        /**
         * Return the vendor ID, cast to an <code>int.</code>
         */
        int getVendorId();

        /**
         * Return the product ID, cast to an <code>int.</code>
         */
        int getProductId();

        /**
         * Return the USB device revision in BCD form, cast to an
         * <code>int</code>.
         *
         * @return the USB device revision,
         * or <code>-1</code> if the revision is unknown.
         */
        int getDeviceRevision();

        /**
         * Return the manufacturer string, or <code>null</code> if
         * this is not provided.
         *
         * @return  the USB device's manufacturer string, or
         * <code>null</code> 
         */
        String getManufacturerString();

        /**
         * Return the product string, or <code>null</code> if
         * this is not provided.
         *
         * @return  the USB device's product string, or
         * <code>null</code> 
         */
        String getProductString();

        /**
         * Return the serial number string.
         *
         * @return  the USB device's serial number string
         */
        String getSerialNumberString();

        /**
         * Return the number of configurations, cast to an <code>int</code>.
         */
        int getNumConfigurations();

        /**
         * Return the interface number, cast to an <code>int</code>.
         */
        int getInterfaceNumber();

        /**
         * Return the alternate setting, cast to an <code>int</code>.
         */
        int getAlternateSetting();

        /**
         * Return the number of endpoints, cast to an <code>int</code>.
         */
        int getNumEndPoints();

        /**
         * Return the interface class, cast to an <code>int.</code>
         */
        int getInterfaceClass();

        /**
         * Return the interface subclass, cast to an <code>int.</code>
         */
        int getInterfaceSubClass();

        /**
         * Return the interface protocol, cast to an <code>int.</code>
         */
        int getInterfaceProtocol();

        /**
         * Return the interface string.
         *
         * @return  the USB device's interface string
         */
        String getInterfaceString();

        /**
         * Return the usb location as a <code>long.</code>
         * <p>
         * The upper byte of the low 32 bits is the bus number, the lower
         * 3 bytes encode the topology.
         * 
         * @return the location as described above,
         * or <code>-1</code> if the location is unknown.
         */
        long getLocation();
    }

    /**
     * Stored as the same reference the constructor received, so toString and getDeviceType can
     * read descriptor values on demand; being public and final, it can be read by callers but
     * never reassigned.
     */
    public final Properties properties;

    /**
     * Manufacturer string, or a table lookup by vendor ID when that string is null; computed once
     * by createVendorName in the constructor and returned unchanged by getVendorName.
     */
    private final String vendor;
    /**
     * Readable location built from getLocation and the interface number, or the text unknown when
     * getLocation returns -1.
     */
    private final String location;
    /**
     * Device revision rendered as dotted hex digits from the BCD value, or unknown when
     * getDeviceRevision returns -1; the constructor shows the exact format.
     */
    private final String revision;

    /**
     * Returned by the final getInterfaceType, so every subclass reports this same interface type.
     */
    private static final String INTERFACE_TYPE = "USB";

    /**
     * Protected, so instances come from this package, subclasses or the Factory, which picks the
     * concrete class before this runs. All derived strings are computed here once, so later
     * changes in what the Properties object returns do not show up in getVendorName, getRevision
     * or getLocation.
     */
    protected UsbDevice(UsbDevice.Properties properties, long handle, String auxiliaryID, String identifier) {
        // The name must exist before the superclass constructor runs, so it comes from the static
        // helper createName; no instance field of this class has been assigned at this point.
        super(properties, handle, createName(properties), auxiliaryID, identifier);

        // The same Properties object given to the superclass is also kept with its USB-specific
        // type, so later code can call the USB getters without a cast.
        this.properties     = properties;
        // The manufacturer string wins; the vendor-ID table is consulted only when that string is
        // null.
        vendor = createVendorName (properties);

        // The topology sits in the low 24 bits, and exactly -1 marks an unknown location.
        long locID = properties.getLocation();
        // bits 24-31 hold the bus number, the lower 3 bytes the topology.
        if (locID != -1) {

            // first figure out the topology:
            // strip trailing zero base-4 digits:
            int topology =  (int)(locID & 0xFFFFFF);
            // Each base-4 digit is two bits, so each division by 4 drops one trailing zero digit
            // until a nonzero digit is reached. The zero test ends the loop for topology 0, where
            // 0 % 4 is 0 and dividing would never stop. Example: locID 0x02120000 gives topology
            // 0x120000; eight divisions by 4 (4^8 is 0x10000) leave 0x12, and 0x12 % 4 is 2, so
            // the loop stops.
            while (((topology % 4) == 0) && (topology != 0))
                topology /= 4;
            // The bus byte is printed in decimal, the topology in hex. Continuing the example with
            // interface number 1, the result is Bus: 2 Topology: 12 Interface: 1.
            location =  "Bus: " + ((locID >> 24) & 0xFF) + " Topology: " +
                Integer.toHexString(topology) + 
                " Interface: " + properties.getInterfaceNumber();
        } else {
            // Reached only when getLocation returned exactly -1; any other value is decoded above,
            // and only its low 32 bits are read there.
            location = "unknown";
        }
        // In the BCD revision the high byte holds the major part, the low byte two minor nibbles,
        // and -1 means unknown.
        int bcdRev = properties.getDeviceRevision();
        if ( bcdRev != -1) {
            // A zero low byte selects the short form that ends in a single 0.
            int minor = bcdRev & 0xFF;
            StringBuffer buffer = new StringBuffer(20);
            // The major part is everything above the low byte, printed in hex so that BCD digits
            // appear as written, for example 0x02 gives 2.
            buffer.append(Integer.toHexString(bcdRev >> 8)).append('.');
            // Example: 0x0210 has minor 0x10, so the nibbles 1 and 0 are appended to give 2.1.0,
            // while 0x0200 has minor 0 and gives 2.0.
            if ( minor != 0 ) {
                // Upper nibble of the low byte, the first minor digit.
                buffer.append(Integer.toHexString((bcdRev >> 4) & 0xF)).append('.');
                // Lower nibble of the low byte, the second minor digit; it is written even when
                // zero, as in 2.1.0.
                buffer.append(Integer.toHexString((bcdRev) & 0xF));
            } else {
                buffer.append('0');
            }

            revision = buffer.toString();
        } else {
            revision = "unknown";  // format unknown.
        }
    }

    @Override
    public String getVendorName() {
        // Returns the string cached by the constructor without reading the properties again.
        return vendor;
    }

    @Override
    public String getRevision() {
        // Already formatted in the constructor, for example 2.1.0, 2.0 or unknown.
        return revision;
    }

    /** This is a default implementation that returns a
     * name denoting that this is a base class USB device,
     * including its interface class.
     * Subclasses override this to describe the device type.
     */
    @Override
    public String getDeviceType() {
        // Reads the interface class on each call and prints it in decimal, so class 255 gives
        // Unknown USB device (class 255). The factory builds subclasses for classes 3, 8 and 9,
        // and each of those overrides this text.
        return "Unknown USB device (class " + properties.getInterfaceClass() + ")";
    }

    /**
     * Final, so every USB subclass reports the same interface type string.
     */
    @Override
    public final String getInterfaceType() {
        return INTERFACE_TYPE;
    }

    @Override
    public final String getLocation() {
        // Final, so subclasses keep the format the constructor built.
        return location;
    }

    /**
     * Return the USB device information as a String.
     */
    @Override
    public String toString() {
        // Reads every property again. IDs, revisions and location are printed in hex, while the
        // class, subclass, protocol, size and count fields are printed in decimal. Unknown values
        // print as all-f hex, because toHexString prints two's-complement bits: a revision of -1
        // appears as 0xffffffff and a location of -1 as ffffffffffffffff. Null strings are printed
        // as the text null by string concatenation.
        return super.toString() + 
            " {USB device= " +
            "Spec rev: 0x" + Integer.toHexString(properties.getSpecRevision()) +
            ", vendor ID: 0x" + Integer.toHexString(properties.getVendorId()) +
            ", product ID: 0x" + Integer.toHexString(properties.getProductId()) +
            ", product str: " + properties.getProductString() +
            ", manufacturer str: " + properties.getManufacturerString() +
            ", device revision: 0x" + Integer.toHexString(properties.getDeviceRevision()) +
            ", serial num str: " + properties.getSerialNumberString() +
            ", device class: " + properties.getDeviceClass() +
            ", device subclass: " + properties.getDeviceSubClass() +
            ", device protocol: " + properties.getDeviceProtocol() +
            ", max packet size0: " + properties.getMaxPacketSize0() +
            ", num configurations: " + properties.getNumConfigurations() +
            ", interface num: " + properties.getInterfaceNumber() +
            ", interface class: " + properties.getInterfaceClass() +
            ", interface subclass: " + properties.getInterfaceSubClass() +
            ", interface protocol: " + properties.getInterfaceProtocol() +
            ", interface str: " + properties.getInterfaceString() +
            ", alternate setting: " + properties.getAlternateSetting() +
            ", num endpoints: " + properties.getNumEndPoints() +
            ", location: " + Long.toHexString(properties.getLocation()) +
                "}";
    }

    /**
     * Static because it is called inside the argument list of the super constructor call, before
     * the instance can be used.
     */
    private static String createName(UsbDevice.Properties properties) {
        String name = properties.getProductString();
        // Falls back to a fixed generic name when the device supplies no product string.
        return name != null ? name : "USB device";
    }

    /**
     * @return the vendor name, mapped from an internal table if no name is provided.
     *  This name is provided "as-is". It is not translated.
     */
    private static String createVendorName(UsbDevice.Properties properties) {

        // A manufacturer string from the device overrides the table, even when the table also
        // lists this vendor ID.
        String vendor = properties.getManufacturerString();
        if (vendor != null)
            return vendor;

        // Reached only when no manufacturer string was given; the vendor ID then selects an entry
        // from the table below.
        int usbDeviceID = properties.getVendorId();

        // Fixed lookup from vendor ID to a display name. Several IDs map to the same name, and the
        // case labels mix upper and lower case hex digits, which does not change their values. For
        // example, with no manufacturer string and vendor ID 0x046d, the result is Logitech.
        switch ( usbDeviceID )
            {
            case 0x03e8: return "AOX";
            case 0x03eb: return "Atmel";
            case 0x03ee: return "Mitsumi";
            case 0x03f0: return "Hewlett Packard";
            case 0x03f3: return "Adaptec";
            case 0x0400: return "National Semiconductor";
            case 0x0402: return "Acer Labs";
            case 0x0403: return "Future Technology Devices";
            case 0x0409: return "NEC";
            case 0x040A: return "Eastman Kodak";
            case 0x0411: return "Melco";
            case 0x041E: return "Creative";
            case 0x0422: return "ADI Systems";
            case 0x0423: return "Computer Access Technology";
            case 0x0424: return "Standard Microsystems";
            case 0x0428: return "Advanced Gravis Computer Tech.";
            case 0x0430: return "Sun Microsystems";
            case 0x0436: return "Taugagreining HF";
            case 0x0438: return "Advanced Micro Devices";
            case 0x043d: return "Lexmark International";
            case 0x0440: return "NANAO";
            case 0x044e: return "Alps Electric";
            case 0x044f: return "Thrustmaster";
            case 0x0451: return "Texas Instruments";
            case 0x0456: return "Analog Devices";
            case 0x0458: return "KYE Systems";
            case 0x045a: return "Diamond (Supra)";
            case 0x045e: return "Microsoft";
            case 0x0461: return "Primax Electronics";
            case 0x0464: return "AMP";
            case 0x046a: return "Cherry Mikroschalter";
            case 0x046b: return "American Megatrends";
            case 0x046d: return "Logitech";
            case 0x046e: return "Behavior Tech. Computer";
            case 0x0471: return "Philips";
            case 0x0474: return "Sanyo Electric";
            case 0x0478: return "Connectix";
            case 0x047d: return "Kensington";
            case 0x047e: return "Lucent";
            case 0x0483: return "STMicroelectronics";
            case 0x0499: return "YAMAHA";
            case 0x049f: return "Compaq Computers";
            case 0x04a4: return "Hitachi, Ltd.";
            case 0x04a5: return "Acer Peripherals";
            case 0x04a7: return "Visioneer";
            case 0x04a9: return "Canon";
            case 0x04b0: return "Nikon";
            case 0x04b3: return "IBM Corporation";
            case 0x04b4: return "Cypress Semiconductor";
            case 0x04b8: return "Seiko Epson";
            case 0x04b9: return "Rainbow Technologies";
            case 0x04bb: return "I/O Data";
            case 0x04bf: return "TDK";
            case 0x04c1: return "U.S. Robotics";
            case 0x04c2: return "Methode Electronics Far East";
            case 0x04c3: return "Maxi Switch";
            case 0x04c4: return "Lockheed Martin Energy Research";
            case 0x04c5: return "Fujitsu";
            case 0x04c6: return "Toshiba America Electronic Components";
            case 0x04c7: return "Micro Macro Technologies";
            case 0x04c8: return "Konica";
            case 0x04ca: return "Lite-On Technology";
            case 0x04cb: return "Fuji Photo Film";
            case 0x04cc: return "Philips Semiconductors";
            case 0x04cd: return "Tatung Co. Of America";
            case 0x04ce: return "ScanLogic";
            case 0x04cf: return "Myson Technology";
            case 0x04d0: return "Digi International";
            case 0x04d1: return "ITT Canon";
            case 0x04d2: return "Altec Lansing Technologies";
            case 0x04da: return "Panasonic (Matsushita)";
            case 0x04e1: return "Iiyama";
            case 0x04e6: return "Shuttle Technology";
            case 0x04e8: return "Samsung Electronics";
            case 0x04ed: return "Annabooks";
            case 0x04f1: return "JVC";
            case 0x04f2: return "Chicony Electronics";
            case 0x04f9: return "Brother Industries";
            case 0x04fa: return "Dallas Semiconductor";
            case 0x0502: return "Acer";
            case 0x0506: return "3Com";
            case 0x0509: return "Aztech Systems";
            case 0x050d: return "Belkin Components";
            case 0x050f: return "Kawatsu Semiconductor";
            case 0x051d: return "American Power Conversion";
            case 0x0522: return "Advanced Connectek USA";
            case 0x0525: return "NetChip Technology";
            case 0x0527: return "ALTRA";
            case 0x0528: return "ATI Technologies";
            case 0x0529: return "Aladdin Knowledge Systems";
            case 0x0540: return "Universal Access";
            case 0x0545: return "Xirlink";
            case 0x0547: return "Anchor Chips";
            case 0x054C: return "Sony";
            case 0x0553: return "VLSI Vision";
            case 0x0556: return "Asahi Kasei Microsystems";
            case 0x0557: return "ATEN International";
            case 0x055F: return "Mustek Systems";
            case 0x0562: return "Telex Communications";
            case 0x0565: return "Peracom Networks";
            case 0x0566: return "Alcor Micro";
            case 0x056a: return "WACOM";
            case 0x056c: return "e-TEK Labs";
            case 0x056d: return "EIZO";
            case 0x056e: return "Elecom";
            case 0x0573: return "Hauppauge Computer Works";
            case 0x0576: return "BAFO/Quality Computer Accessories";
            case 0x057b: return "Y-E Data";
            case 0x057c: return "AVM GmbH";
            case 0x057f: return "Quickshot";
            case 0x0582: return "Roland";
            case 0x0583: return "Rockfire";
            case 0x0584: return "RATOC Systems, Inc.";
            case 0x0586: return "ZyXEL Communication";
            case 0x058f: return "Alcor Micro";
            case 0x059b: return "Iomega";
            case 0x059c: return "A-Trend Technology";
            case 0x059d: return "Advanced Input Devices";
            case 0x059F: return "LaCie";
            case 0x05a9: return "OmniVision";
            case 0x05ab: return "In-System Design";
            case 0x05ac: return "Apple Computer";
            case 0x05c5: return "Digi International";
            case 0x05c7: return "Qtronix";
            case 0x05cc: return "ELSA";
            case 0x05d1: return "Brainboxes Limited";
            case 0x05d8: return "Ultima";
            case 0x05d9: return "Axiohm Transaction Solutions";
            case 0x05da: return "Microtek";
            case 0x05db: return "SUN Corporation";
            case 0x05dc: return "Lexar Media";
            case 0x05e0: return "Symbol Technologies";
            case 0x05e3: return "Genesys Logic";
            case 0x05E5: return "Fuji Electric";
            case 0x05E6: return "Keithley Instruments";
            case 0x05E7: return "EIZO Nanao";
            case 0x05E9: return "Kawasaki LSI";
            case 0x05eb: return "FFC";
            case 0x05ef: return "Anko Electronic";
            case 0x05f3: return "P.I. Engineering";
            case 0x05f6: return "AOC International";
            case 0x05fe: return "Chic Technology";
            case 0x0600: return "Barco Display Systems";
            case 0x0607: return "Bridge Information";
            case 0x060b: return "Solid Year";
            case 0x0614: return "Bio-Rad Laboratories";
            case 0x0618: return "Macally";
            case 0x061c: return "Act Labs";
            case 0x0620: return "Alaris";
            case 0x0624: return "Apex";
            case 0x0638: return "Avision";
            case 0x0644: return "TEAC";
            case 0x066b: return "Linksys";
            case 0x066e: return "Acer Semiconductor America";
            case 0x066f: return "Sigmatel";
            case 0x0677: return "Aiwa";
            case 0x0678: return "ACARD Technology";
            case 0x067b: return "Prolific Technology";
            case 0x067c: return "Siemens";
            case 0x0680: return "Avance Logic";
            case 0x0686: return "Minolta";
            case 0x0693: return "Hagiwara Sys-Com";
            case 0x0698: return "Chuntex";
            case 0x069a: return "Askey Computer";
            case 0x06a3: return "Saitek";
            case 0x06B9: return "Alcatel Telecom";
            case 0x06bd: return "AGFA-Gevaert";
            case 0x06be: return "Asia Microelectronic Development";
            case 0x06C4: return "Bizlink International";
            case 0x06cd: return "Keyspan";
            case 0x06d6: return "Aashima Technology";
            case 0x06e0: return "MultiTech";
            case 0x06e1: return "ADS Technologies";
            case 0x06e4: return "Alcatel Microelectronics";
            case 0x06ea: return "Sirius Technologies";
            case 0x06fd: return "Boston Acoustics";
            case 0x0707: return "Standard Microsystems";
            case 0x0708: return "Putercom";
            case 0x0711: return "MCT";
            case 0x074e: return "Digital Stream";
            case 0x0755: return "Aureal Semiconductor";
            case 0x0763: return "Midiman";
            case 0x077b: return "Linksys";
            case 0x077d: return "Griffin Technology";
            case 0x0781: return "SanDisk Corp";
            case 0x0789: return "Logitec Corp";
            case 0x078e: return "Brimax";
            case 0x0792: return "Axis Communications";
            case 0x0794: return "ABL Electronics";
            case 0x079d: return "Alfadata Computer";
            case 0x07a2: return "National Technical Systems";
            case 0x07a3: return "Onnto";
            case 0x07a4: return "Be";
            case 0x07a6: return "ADMtek";
            case 0x07aa: return "Corega";
            case 0x07ab: return "Freecom";
            case 0x07af: return "Microtech";
            case 0x07b2: return "General Instruments (Motorola)";
            case 0x07B4: return "Olympus";
            case 0x07B8: return "AboCom Systems";
            case 0x07C1: return "Keisokugiken";
            case 0x07C4: return "OnSpec Electronic";
            case 0x07C5: return "APG Cash Drawer";
            case 0x07C8: return "B.U.G.";
            case 0x07C9: return "Allied Telesyn International";
            case 0x07CA: return "AVerMedia Technologies";
            case 0x07CC: return "SIIG";
            case 0x07CF: return "CASIO";
            case 0x07D2: return "Aptio Products";
            case 0x07DA: return "Arasan Chip Systems";
            case 0x07E6: return "Allied Cable";
            case 0x07EF: return "STSN";
            case 0x0803: return "Zoom Telephonics";
            case 0x0827: return "BroadLogic";
            case 0x082D: return "Handspring";
            case 0x0830: return "Palm Computing";
            case 0x0833: return "SOURCENEXT";
            case 0x0835: return "Action Star Enterprise";
            case 0x083A: return "Accton Technology";
            case 0x0841: return "Diamond";
            case 0x0846: return "BayNETGEAR";
            case 0x0854: return "ActiveWire";
            case 0x085a: return "PortGear";
            case 0x0870: return "Metricom";
            case 0x087c: return "ADESSO/Kbtek America";
            case 0x087d: return "Jaton";
            case 0x0880: return "APT Technologies";
            case 0x0885: return "Boca Research";
            case 0x08a8: return "Andrea Electronics";
            case 0x08BB: return "Burr-Brown Japan";
            case 0x08C8: return "2Wire";
            case 0x08CA: return "AIPTEK International";
            case 0x08D1: return "SmartBridges";
            case 0x08dd: return "Billionton Systems";
            case 0x08e9: return "Extended Systems";
            case 0x08ec: return "M-Systems";
            case 0x08ff: return "AuthenTec";
            case 0x0910: return "Alation Systems";
            case 0x0921: return "GoHubs";
            case 0x0929: return "American Biometric Company";
            case 0x0930: return "Toshiba Corporation";
            case 0x093b: return "Plextor Corp.";
            case 0x094f: return "Yano";
            case 0x0951: return "Kingston Technology";
            case 0x0956: return "BlueWater Systems";
            case 0x0957: return "Agilent Technologies";
            case 0x095A: return "Portsmith";
            case 0x0976: return "Adirondack Wire & Cable";
            case 0x0978: return "Beckhoff";
            case 0x09AA: return "Intersil";
            case 0x09B3: return "Altius Solutions";
            case 0x09C1: return "Arris Interactive";
            case 0x09C3: return "ACTIVCARD";
            case 0x09C4: return "ACTiSYS";
            case 0x09da: return "A-FOUR TECH";
            case 0x09dc: return "AIMEX";
            case 0x09df: return "Addonics Technologies";
            case 0x09E8: return "AKAI professional M.I.";
            case 0x09F5: return "ARESCOM";
            case 0x09f9: return "Bay Associates";
            case 0x09FB: return "Altera";
            case 0x0A12: return "Cambridge Silicon Radio Ltd.";
            case 0x0A16: return "Trek Technology";
            case 0x0A17: return "Asahi Optical";
            case 0x0A43: return "Boca Systems";
            case 0x0A5C: return "Broadcom";
            case 0x0A6B: return "GREENHOUSE";
            case 0x0a79: return "Geocast Network Systems";
            case 0x0AEC: return "Neodio";
            case 0x0B0C: return "Todos Data System";
            case 0x0b41: return "HAL Corporation";
            case 0x0b43: return "EMS Production Ltd.";
            case 0x0B62: return "NEC";
            case 0x0B6F: return "ATI";
            case 0x0B95: return "ASIX Electronics";
            case 0x0BDA: return "RealTek";
            case 0x0C08: return "Agate Technologies";
            case 0x0C0B: return "DMI";
            case 0x0C76: return "Luwen";
            case 0x0d5c: return "Standard Microsystems";
            case 0x0d7d: return "PNY";
            case 0x0db0: return "Micro Star International";
            case 0x0E66: return "Hawking Technologies";
            case 0x1004: return "Qualcomm";
            case 0x1063: return "Motorola";
            case 0x10b5: return "PLX";
            case 0x10bd: return "Asante";
            case 0x1145: return "Japan Radio Company";
            case 0x1189: return "Acer Communications & Multimedia Inc.";
            case 0x1293: return "Belkin Components";
            case 0x1342: return "Mobility";
            case 0x13d2: return "Shark";
            case 0x1527: return "Silicon Portals";
            case 0x15e8: return "SOHOware";
            case 0x1606: return "UMAX Data Systems";
            case 0x1608: return "Inside Out Networks";
            case 0x1645: return "Entrega";
            case 0x1668: return "Actiontec Electronics";
            case 0x2001: return "D-Link";
            case 0x3275: return "VidzMedia Pte Ltd.";
            case 0x3579: return "Daisy Technology";
            case 0x413c: return "Dell";
            case 0x8086: return "Intel";
            case 0xf003: return "Hewlett Packard";
            // Any vendor ID not listed yields the literal text unknown, the same text used for an
            // unknown location and revision.
            default: return "unknown";
            }
    }

    // ----------------------------------------------------------------------
    // IMPLEMENTATION FACTORY
    // ----------------------------------------------------------------------

    protected static final class Factory extends SystemObject.Factory {

        private final static boolean bDebugging = Boolean.getBoolean("com.pelravex.system.device.usb.verbose");

        /**
         * Overrides the generic factory method. It narrows the generic properties to
         * UsbDevice.Properties, so any other Properties type throws ClassCastException at the
         * cast.
         */
        @Override
        protected final SystemObject probe( SystemObject.Properties usbProps,
                                            long handle,
                                            String auxiliaryID,
                                            String identifier ) {
            // The overload below builds the device and its Probe but does not start it.
            Probe p = probe( (UsbDevice.Properties)usbProps, handle, auxiliaryID, identifier );
            // The probe is started before its system object is read, and the object it holds is
            // returned; this method does not look at the score.
            p.start();
            return p.getSystemObject();
        }

        /**
         * Builds the matching device and wraps it in a new, unstarted Probe; each call constructs
         * a fresh device object.
         */
        protected Probe probe( UsbDevice.Properties usbProps,
                               long handle,
                               String auxiliaryID,
                               String identifier ) {
            UsbDevice dev = null;

            // Only the interface class picks the subclass, and the device class is not consulted:
            // 3 gives UsbHIDevice, 9 gives UsbHubDevice, 8 gives UsbMassStorageDevice, and any
            // other value a plain UsbDevice.
            switch (usbProps.getInterfaceClass()) {
            case 3:  dev = new UsbHIDevice(usbProps, handle, auxiliaryID, identifier); break;
            case 9:  dev = new UsbHubDevice(usbProps, handle, auxiliaryID, identifier); break;
            case 8:  dev = new UsbMassStorageDevice(usbProps, handle, auxiliaryID, identifier); break;
            default: dev = new UsbDevice(usbProps, handle, auxiliaryID, identifier); break;
            }

            // Every device gets the same score of 1000, whatever its class.
            return new Probe( dev, 1000 );
        }

        /**
         * Adds no behavior; it only narrows the constructor argument to a UsbDevice.
         */
        protected static class Probe extends SystemObject.Factory.Probe {

            protected Probe( UsbDevice usbDevice, int score ) {
                super( usbDevice, score );
            }
        }
    }

    static {
        // Runs once, when UsbDevice is initialized, so the factory is registered only after
        // something first triggers that initialization, such as creating an instance; a
        // UsbDevice.class literal alone does not trigger it.
        SystemObject.registerBaseClassFactory( UsbDevice.class, new UsbDevice.Factory() );
    }
}
