/*
 * Holds the single digest that ReflectiveEffectClient compares with the SHA-256 of every signing
 * certificate of each candidate core package.
 */
package com.velnenor.areffect;

final class ExpectedSignature {

    /** SHA-256 digest of the signature expected on the core package */
    private static final byte[] expectedDigest = new byte[] {
            (byte)0x15, (byte)0x63, (byte)0x52, (byte)0x01,
            (byte)0x9A, (byte)0x4C, (byte)0xBB, (byte)0x75,
            (byte)0x6E, (byte)0x52, (byte)0xF3, (byte)0xFA,
            (byte)0xD3, (byte)0x2E, (byte)0x74, (byte)0x41,
            (byte)0xC1, (byte)0x43, (byte)0xEF, (byte)0x7D,
            (byte)0x65, (byte)0xF0, (byte)0x35, (byte)0x98,
            (byte)0xBC, (byte)0xC0, (byte)0xE1, (byte)0x84,
            (byte)0x6D, (byte)0x2E, (byte)0x2C, (byte)0xFB
    };

    /**
     * Returns the stored array itself, not a copy; the only shown caller just reads it through
     * Arrays.equals.
     */
    public static byte[] getExpectedDigest() {
        return expectedDigest;
    }
}
