/*
 * Stores and checks a per-user serial number in a one-line license file bound to the current
 * machine. saveLicense runs encodeLicense, which hex-encodes and reverses the user name, a machine
 * fingerprint and the serial, adds length prefixes and an 8-character MD5 sample of the encoded
 * user, then seal pads the result to 512 characters and appends an MD5 of those characters.
 * loadLicense reads the line back and checks it with decodeLicense. Both paths set the shared
 * static fields mLicensed, mLicensedUser and mLicensedSerial, and those fields are what isLicensed
 * and getLicensedUser report.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.Random;

/**
 * All state is static, so everything in the process sees a single license.
 */
final class LicenseManager implements Constants {

    /** Whether the user had entered a valid serial number. */
    public static boolean isLicensed () {
        return mLicensed;
    }
    
    /** Username that had been entered with the serial number. */
    public static String getLicensedUser () {
        return mLicensedUser;
    }

    /** Checks if the given serial number matches the given user. */
    public static boolean isValidSerial (String user, String serial) {
        // A serial is valid when it equals the 8-character sample of the user name's MD5 hex.
        // serial is dereferenced, so it must not be null.
        return serial.equals(digestSample(user));
    }

    /** Attempts to load the license file. */
    public static void loadLicense () {
        // Attempt to open the file
        try {
            // Only the first line of the file is read; the file is expected to hold everything on
            // a single line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(licenseFile)));
            String storedLicense = reader.readLine();
            reader.close();

            // Validate whether the user had not fiddled with the file and save the user name
            mLicensed = decodeLicense(storedLicense);
        } catch (Exception e) {
            // Any failure, from a missing file to malformed hex or an out-of-range substring,
            // counts as unlicensed.
            mLicensed = false;
        }
    }

    /** Saves the license file using the given user information. */
    public static boolean saveLicense (String user, String serial) {
        // Attempt to open the file
        try {
            // The stream is opened before encodeLicense runs, so a file that cannot be created
            // leaves the licensed fields untouched.
            PrintWriter writer = new PrintWriter(new FileOutputStream(licenseFile));
            
            // Encode all the information into the license file
            writer.println(encodeLicense(user, serial));
            writer.close();
        } catch (Exception e) {
            return false;
        }

        // Report a successful save operation
        return true;
    }
    
    // =========================================================================
    
    private static String encodeLicense (String user, String serial) {
        // Save the global information
        mLicensedUser = user;
        // Encoding also updates the static license state, so a successful save takes effect
        // immediately without reloading.
        mLicensedSerial = serial;

        // Save the user information with reversed order
        String cUser = reverse(toHex(utf8Bytes(mLicensedUser)));
        // Each length prefix is one byte written as two hex digits and then reversed. For example,
        // the user "ab" encodes as 6162 reversed to 2616, whose length 4 gives 04 and is stored as
        // 40.
        String cUserSize = reverse(byteToHex(( byte) cUser.length()));
        // The fingerprint is stored without a length limit of its own; decodeLicense compares it
        // with a freshly computed one.
        String cMachineName = machineFingerprint();
        String cMachineSize = reverse(byteToHex(( byte) cMachineName.length()));
        
        // Process the serial as well, and prepare the digest for authenticity
        String cSerial = reverse(toHex(utf8Bytes(mLicensedSerial)));
        String cSerialSize = reverse(byteToHex(( byte) cSerial.length()));
        // The authenticator is taken over the encoded user text cUser, not the plain name, and
        // decodeLicense recomputes it the same way.
        String authenticator = digestSample(cUser);
        
        // We have been licensed
        mLicensed = true;

        // Seal the information with random filler and a checksum
        return seal(cUserSize + cUser + cMachineSize + cMachineName +
            cSerialSize + cSerial + authenticator);
    }

    /**
     * Reverses the layout produced by encodeLicense: size, user, size, machine, size, serial, an
     * 8-character authenticator, then filler. It returns true and sets the user and serial only
     * when every check passes.
     */
    private static boolean decodeLicense (String fileContents) {
        // Simple checks to see whether the string seems plausible
        if (fileContents == null) return false;
        // A sealed file is 512 payload characters followed by the 32 hex characters of their MD5.
        if (fileContents.length() != payloadLength + 32) return false;
        // Comparing the stored digest with a recomputed one rejects any change to the payload,
        // including the filler.
        if (!md5Hex(fileContents.substring(0, payloadLength)).equals(
            fileContents.substring(payloadLength))) return false;

        // Decode the user through the initial size byte (two characters)
        int start = 0;
        // start advances past each field as it is read; the two size characters are reversed back
        // before parsing as base-16.
        int userSize = Integer.parseInt(reverse(fileContents.substring(start, start += 2)), 16);
        String cUser = fileContents.substring(start, start + userSize);

        // Decode the machine size byte (two characters) and the machine fingerprint
        int machineSize = Integer.parseInt(reverse(fileContents.substring(
            start += userSize, start += 2)), 16);
        String cMachineName = fileContents.substring(start, start + machineSize);
        
        // Decode the serial size byte (two characters) and the serial number
        int serialSize = Integer.parseInt(reverse(fileContents.substring(
            start += machineSize, start += 2)), 16);
        String cSerial = fileContents.substring(start, start + serialSize);
        
        // Verify against the stored authenticity token
        if (!fileContents.substring(start + serialSize, start + serialSize + 8).equals(
            digestSample(cUser))) {
            // The 8 characters directly after the serial must match the sample recomputed from
            // cUser.
            return false;
        }

        // Validate the machine name
        if (!cMachineName.equals(machineFingerprint())) return false;

        // Decode the actual information
        mLicensedUser = decodeText(cUser);
        // Plain values are recovered only after all checks pass, so a rejected file never changes
        // mLicensedUser or mLicensedSerial.
        mLicensedSerial = decodeText(cSerial);
        return true;
    }

    /**
     * Concatenates the user.name and user.language system properties, falling back to the constant
     * strings if a property is absent. The result is encoded as UTF-8, hex and reversed, the same
     * way as the user name.
     */
    private static String machineFingerprint () {
        return reverse(toHex(utf8Bytes(
            System.getProperty("user.name", userNameKey) +
            System.getProperty("user.language", languageKey))));
    }

    /** Reverses the hex digest and returns the utf-8 string. */
    private static String decodeText (String digest) {
        // Undoes the encoding step by step: reverse, hex to bytes, bytes to UTF-8.
        return utf8String(hexToBytes(reverse(digest)));
    }

    /** Returns a reduced digest of just 8 hex characters. */
    private static String digestSample (String message) {
        // Takes every fourth character from the end of the 32-character hex digest, at indexes 31,
        // 27, 23, 19, 15, 11, 7 and 3, which gives 8 characters.
        String digest = md5Hex(message);
        String sample = "";
        for (int i = 31; i >= 0; i -= 4)
            sample += digest.substring(i, i + 1);
        return sample;
    }
    
    /** Stores the payload in the license file. */
    private static String seal (String untrustedPayload) {
        // Pads the payload with random hex to exactly 512 characters and appends the MD5 hex of
        // those 512.
        StringBuffer sealed = new StringBuffer(payloadLength + 32);
        Random randomGen = new Random();

        // Generate the filler bytes
        byte[] filler = new byte[(payloadLength - untrustedPayload.length())/2 + 1];
        // Each filler byte becomes two hex characters, so this count always covers the gap. For a
        // 100-character payload, 207 bytes give 414 characters, 514 in total, which is then cut to
        // 512.
        randomGen.nextBytes(filler);
        
        // Append the hex filler and truncate to the correct size
        sealed.append(untrustedPayload);
        sealed.append(toHex(filler));
        // If the payload is longer than 512 characters, this cut also truncates it.
        String payload = sealed.toString().substring(0, payloadLength);

        // Append the hex MD5 digest of the filled data
        sealed = new StringBuffer(payloadLength + 32);
        sealed.append(payload);
        // The digest covers the filler too, so decodeLicense checks the exact line that was
        // written.
        sealed.append(md5Hex(payload));

        return sealed.toString();
    }

    // =========================================================================

    /** Reverses a string. */
    private static String reverse (String forward) {
        // Appends characters from last to first.
        int fwdLength = forward.length();
        StringBuffer reverse = new StringBuffer(fwdLength);

        for (int i = fwdLength - 1; i >= 0; --i)
            reverse.append(forward.substring(i, i + 1));

        return reverse.toString();
    }
    
    // Generates a MD5 digest and writes it in simple hex
    private static String md5Hex (String plainString) {
        // Hashes the UTF-8 bytes and returns lowercase hex; any failure returns null.
        try {
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
            digest.update(plainString.getBytes("UTF-8"));
            return toHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Two hex characters per byte, in array order.
     */
    private static String toHex (byte[] rawBytes) {
        StringBuffer hex = new StringBuffer(128);

        for (int i = 0; i < rawBytes.length; ++i)
            hex.append(byteToHex(rawBytes[i]));

        return hex.toString();
    }
    
    /**
     * Reads each pair of characters as one byte; if the length is odd, the trailing character is
     * ignored.
     */
    private static byte[] hexToBytes (String hexDigest) {
        int bytes = hexDigest.length()/2;
        byte[] rawBytes = new byte[bytes];
        
        for (int i = 0; i < bytes; ++i)
            rawBytes[i] = parseHexByte(hexDigest.substring(i*2, i*2 + 2));

        return rawBytes;
    }

    private static String byteToHex (byte someByte) {
        // toHexString sign-extends negative bytes, so -16 gives "fffffff0", and only the last two
        // digits are kept.
        String hex = Integer.toHexString(someByte);
        int len = hex.length();
        
        // One-digit values are zero-padded, so 5 becomes "05".
        if (len < 2) return "0" + hex;
        else if (len > 2) return hex.substring(len - 2);
        return hex;
    }

    /**
     * Values up to ff parse as ints and are narrowed, so ff becomes -1.
     */
    private static byte parseHexByte (String hexDigit) {
        return ( byte) Integer.parseInt(hexDigit, 16);
    }
    
    // =========================================================================
    
    private static byte[] utf8Bytes (String unicodeString) {
        // Returns null when encoding fails.
        try { return unicodeString.getBytes("UTF-8"); }
        catch (Exception e) { return null; }
    }

    /**
     * Returns null when decoding fails.
     */
    private static String utf8String (byte[] unicodeBytes) {
        try { return new String(unicodeBytes, "UTF-8"); }
        catch (Exception e) { return null; }
    }

    // =========================================================================

    private static final String licenseFile = "FT.lic";
    private static final String digestAlgorithm = "MD5";
    /**
     * Number of characters in the sealed payload before the 32-character digest.
     */
    private static final int payloadLength = 512;

    private static final String userPropertyPrefix = "user.";
    private static final String userNameKey = "name";
    private static final String languageKey = "language";
    
    /** Whether the user had entered a valid serial number. */
    private static boolean mLicensed;
    
    /** Username that had been entered with the serial number. */
    private static String mLicensedUser;
    
    /** Serial number belonging to the user. */
    private static String mLicensedSerial;
}
