/*
 * Fixed instantiation data for the three DRBG kinds: hash, CTR and HMAC. Each kind has its own
 * six-entry array, and vectorsFor selects one by DrbgType. Every entry passes a strength of 128,
 * 192 or 256, the parameter object from DrbgUtils.buildPersonalizationParams, three further
 * arguments and false, in that order. The strengths are three of the four values
 * BaseDrbg.setStrength can produce; no entry uses 112. Within each array, the first three entries
 * cover 128, 192 and 256 with a null or empty personalization argument, and the last three repeat
 * those strengths with a two-byte array.
 */
package com.rsa.jcm.drbg;

/**
 * Holds only static data and one lookup. In the hash entries the third argument is null and two
 * byte arrays follow. The 128-bit entry's two arrays, and the first arrays of the 192- and 256-bit
 * entries, are all 55 bytes, so the hash arrays do not grow with strength. CTR and HMAC entries
 * instead put their arrays third and fourth and pass null fifth, so code reading an entry must
 * check which position holds data for the kind in hand.
 */
final class DrbgTestVectors {
  // HASH
  static final InstantiateVector [] hashDrbgVectors = {
    // 128:
    new InstantiateVector(128, DrbgUtils.buildPersonalizationParams(null), null,
        new byte[] {-32, 62, 101, -8, 60, -13, -86, -125, 18, 70, -39,
            95, -12, 39, 21, 5, -66, -107, 82, 106, -107, -58, 18, -127,
            16, 26, -1, -11, 97, -86, 61, 105, 69, -95, 69, -121, 0, 15,
            55, -55, 24, -90, 43, 26, -82, -89, 65, 64, 88, 101, -69,
            -108, 92, 33, 73},
        new byte[] {90, 23, 31, -106, -17, -53, -102, 118, -54, -90,
            125, 60, -128, 120, -7, 40, 127, 16, -122, 102, 104, -93,
            -48, -8, 54, 37, -45, -40, 51, -11, -85, -45, -5, 115, 28,
            8, -127, -11, -21, 110, 5, 105, 50, 4, -87, 24, -45, -29,
            100, -32, -94, -125, -107, 13, 52}, false),
    // 192:
    new InstantiateVector(192, DrbgUtils.buildPersonalizationParams(new byte[0]),
        null,
        new byte[] {112, 112, 127, -84, -86, -124, 62, 79, 107, -65,
            21, -70, 70, -9, -24, -11, 51, 83, -125, 88, -92, -13, -128,
            85, 38, -93, 118, -122, -26, -10, -4, -88, 117, 19, -119,
            127, 112, -13, -18, -114, 97, -49, -17, -107, 31, -12, -32,
            -11, 17, -68, -104, 78, 61, 49, -12},
        new byte[] {31, 53, 6, 66, -30, -95, 121, 22, -36, 30, 17, -97,
            -24, -94, -31, -84, -79, -85, -95, -125, -65, 84, 28, 64,
            -65, 85, 14, -70, -24, 28, 63, -94, -44, 18, -89, -21, -104,
            -125, 91, -54, 5, -100, 28, 41, -9, 42, -46, 89, -16, -35,
            30, 59, 64, 59, 97}, false),
    // 256:
    new InstantiateVector(256, DrbgUtils.buildPersonalizationParams(null), null,
        new byte[] {-101, -97, -51, -6, 113, -6, -94, -3, -22, -100,
            110, -124, -31, -74, -31, 67, 40, -81, 11, -121, 70, 28, -83,
            83, -29, -59, -61, -121, 17, -124, 12, -15, 11, -76, -111,
            -45, -74, 94, -68, 60, -11, 72, 79, -116, 4, -41, 74, -49,
            -13, -63, 105, -54, -83, 83, 24},
        new byte[] {56, -13, -108, 78, -105, 33, -10, -10, 125, -87,
            -73, 127, 61, 11, 22, 80, 92, -33, -86, -16, 107, -33, 25,
            27, -82, 91, 60, -9, 42, -85, -32, -114, 68, -87, -119, 20,
            -51, -87, -43, -24, -102, 48, 44, 79, -51, -18, -3, 40, -16,
            -62, 48, -17, -94, -48, 102}, false),
    // 128: (personalization string)
    new InstantiateVector(128, DrbgUtils.buildPersonalizationParams(new byte[2]),
        null,
        new byte[] {-121, 104, 76, 83, 1, 21, 87, -62, -9, 117, -2,
            -88, -51, 78, 18, -92, 6, 44, 11, 82, -39, -19, 72, -35, 78,
            -109, 70, -61, -67, 99, -96, 83, -73, 46, -26, 17, 93, -48,
            18, -53, -64, 46, -58, -2, -94, -78, 5, -92, 91, 109, 62,
            109, -43, 20, 63},
        new byte[] {-87, 113, -93, 7, -39, -62, 82, 81, 89, 1, 4, 31,
            24, -29, 85, 26, 105, -53, 89, 22, 91, 54, 37, 87, -41, -58,
            -60, -10, -22, -120, -123, -111, 21, 102, -6, 63, 11, 38,
            91, 23, 26, -1, -51, -105, -128, 87, 9, 89, -101, 102, 79,
            -85, -56, -42, 9}, false),
    // 192: (personalization string)
    new InstantiateVector(192, DrbgUtils.buildPersonalizationParams(new byte[2]),
        null,
        new byte[] {-9, 87, 92, -66, 88, 100, 8, 72, 74, -25, 103, 51,
            111, -58, 39, -102, 126, -90, 115, 110, 80, -111, -85, 97,
            -106, -116, -1, 3, 99, -86, -59, 33, -1, 50, -37, -56, 108,
            -32, 1, -25, 27, -20, -117, 37, 107, 34, 127, 124, -85, 86,
            124, 45, 102, 6, -110},
        new byte[] {115, -33, 7, 7, -55, 69, 106, -94, 2, -104, -33, 27,
            40, 18, -26, -34, 108, 16, 40, -110, -22, 93, -53, -115, -68,
            -55, 1, 59, 96, 93, 110, -101, 89, 111, 75, 15, 42, -115,
            -87, 114, 115, -19, 64, 69, 76, -66, 28, -106, -14, -47, -27,
            56, -4, -106, -108}, false),
    // 256: (personalization string)
    new InstantiateVector(256, DrbgUtils.buildPersonalizationParams(new byte[2]),
        null,
        new byte[] {-44, -35, -31, 80, -99, -16, 109, 33, -111, -116,
            52, -4, -105, 126, -116, 73, 59, 69, -87, -42, 26, -126, 86,
            -74, -57, 29, 41, -71, -80, -15, -39, -92, 12, -34, 69, -114,
            -61, 54, -12, -2, -71, 40, 60, 100, 25, -70, 1, 13, 99, -13,
            66, 71, 31, -55, -98},
        new byte[] {9, 32, -44, -36, -49, -6, 15, 63, 85, 0, 85, 92, 3,
            -28, -80, -45, -34, 55, 79, 87, -4, -128, 93, -18, 54, 60,
            -113, 120, -26, 87, -47, -22, -1, -99, -61, 31, -114, 53,
            -126, -33, -84, -29, -3, 44, -108, 84, -70, -39, 118, -128,
            -19, -55, -63, -13, -66}, false)
  };

  /**
   * In the CTR entries the first array grows with strength, at 16, 24 and 32 bytes for 128, 192
   * and 256, which is strength/8. The second array stays 16 bytes, as in the 128-, 192- and
   * 256-bit entries without a personalization string. Changing an entry's strength without
   * changing its first array breaks that pattern.
   */
  static final InstantiateVector [] ctrDrbgVectors = {
    // 128:
    new InstantiateVector(128, DrbgUtils.buildPersonalizationParams(null),
        new byte[] {-97, 87, 48, 44, -51, -92, -76, 114, 73, 126,
            -30, 99, -96, 5, 91, 54},
        new byte[] {-108, -25, -34, 55, -49, -4, -83, -51, -53, -110,
            78, 62, 88, -37, -123, -15},
            null, false),
    // 192:
   new InstantiateVector(192, DrbgUtils.buildPersonalizationParams(new byte[0]),
        new byte[] {28, 9, 26, -38, -20, -48, -15, -5, 22, -32, -97, 60,
            96, 55, 11, 117, -80, -116, 109, 105, 53, -101, 50, 73},
        new byte[] {-70, 73, -17, 81, 97, 45, 127, -80, -45, 126, 91,
            107, -113, 103, 9, 80},
            null, false),
    // 256:
    new InstantiateVector(256, DrbgUtils.buildPersonalizationParams(null),
        new byte[] {66, -49, -21, 33, 18, 47, 108, 13, -119, 34, -21, 7,
            -18, -7, 54, 39, -74, 75, 26, -89, -26, -106, 1, 94, -73, -27,
            -65, -91, -121, -1, 47, 48},
        new byte[] {72, 56, -85, 21, 50, -25, -113, -68, 5, 122, -14,
            -109, 126, 112, 35, -48},
            null, false),
    // 128: (personalization string)
    new InstantiateVector(128, DrbgUtils.buildPersonalizationParams(new byte[2]),
        new byte[] {111, 117, 111, -118, -65, -89, 63, -15, -126, -20,
            -80, -8, -76, -1, -32, 93},
        new byte[] {71, -86, -1, -14, -26, -122, 26, -122, 71, -65, 71,
            -97, 32, 68, 63, -104},
            null, false),
    // 192: (personalization string)
    new InstantiateVector(192, DrbgUtils.buildPersonalizationParams(new byte[2]),
        new byte[] {102, -120, -1, -101, 127, 107, -32, 65, 50, -122,
            96, -24, 48, 55, -33, 17, 110, -4, 109, 61, 40, -73, 73, -23},
        new byte[] {122, -60, -128, 78, -12, -3, -108, -24, -118, 65,
            35, 104, -5, -14, -117, 50},
            null, false),
    // 256: (personalization string)
    new InstantiateVector(256, DrbgUtils.buildPersonalizationParams(new byte[2]),
        new byte[] {66, -80, 58, 115, -56, -46, 110, -116, -75, -26,
            -119, -25, -66, 19, 41, -125, 30, -101, -110, -24, -78, 100,
            -4, 86, -40, 113, 29, 124, 15, -91, -76, 91},
        new byte[] {42, 115, -31, -128, -23, -8, -128, 82, -14, 127,
            113, 97, -85, 57, 10, -98},
            null, false)
  };

  /**
   * In the HMAC entries the two arrays match in length: 20 bytes at 128, 28 at 192 and 32 at 256,
   * in the plain entries and in the 128-bit personalization entry. The comma after the last entry
   * is legal Java and adds no element, so this array still has six entries like the other two.
   */
  static final InstantiateVector [] hmacDrbgVectors = {
    // 128:
    new InstantiateVector(128, DrbgUtils.buildPersonalizationParams(null),
        new byte[] {19, -62, -47, -49, 43, -49, -78, 91, 63, -31, -58,
            31, -12, -49, 53, -98, 27, -14, -119, 116},
        new byte[] {-56, -39, 1, -27, 68, -99, -29, -41, 62, 107, -47,
            -57, -102, 6, -49, 30, 50, 31, 26, 38},
            null, false),
    // 192:
    new InstantiateVector(192, DrbgUtils.buildPersonalizationParams(new byte[0]),
        new byte[] {-75, -2, 4, -45, -69, -105, -75, -61, 91, -15, 22,
            -116, -38, -55, -114, -85, 101, 118, 61, 42, 61, -30, -37,
            99, -63, -88, 45, 114},
        new byte[] {-66, -99, 4, -79, -75, -5, 110, 100, 22, -4, 50,
            19, 98, -90, 29, -24, 110, 83, 99, -98, -76, 15, -42, 85,
            89, -95, -47, -30},
            null, false),
    // 256:
    new InstantiateVector(256, DrbgUtils.buildPersonalizationParams(null),
        new byte[] {53, -6, -37, -95, -87, 96, -106, 122, -15, 66, -41,
            63, -30, 51, -35, -42, -68, 112, 108, 17, -90, -115, -62, 29,
            -39, -92, 102, 0, -37, 105, -97, 106},
        new byte[] {6, -128, 105, -26, 116, 60, 118, 81, -62, -56, -80,
            -124, 30, -74, 27, 86, -99, -49, 101, -59, -53, 95, -54, 19,
            96, 76, -2, 61, 70, -24, -11, 119},
            null, false),
    // 128: (personalization string)
    new InstantiateVector(128, DrbgUtils.buildPersonalizationParams(new byte[2]),
        new byte[] {24, -114, 121, 58, -115, -104, 43, 123, 116, 41,
            -126, 88, -17, -6, -30, -108, 122, -55, 43, -26},
        new byte[] {13, 121, 80, 66, 93, 24, -74, -26, -72, 87, -93, 26,
            54, 23, -55, 119, -83, 55, -94, -26},
            null, false),
    // 192: (personalization string)
    new InstantiateVector(192, DrbgUtils.buildPersonalizationParams(new byte[2]),
        new byte[] {104, -20, -81, -55, -10, 120, -59, 89, -122, -93,
            21, -81, 50, -41, 119, -100, -54, 78, 91, 9, -58, -97, -127,
            -94, 13, 5, 43, 90},
        new byte[] {45, -35, -72, -8, -101, -52, 89, -94, -128, -26,
            50, 9, 65, -7, 116, -128, 28, 62, 23, 116, 60, -113, 3, -90,
            -7, 25, -17, -28},
            null, false),
    // 256: (personalization string)
    new InstantiateVector(256, DrbgUtils.buildPersonalizationParams(new byte[2]),
        new byte[] {117, 36, -13, -60, 83, -98, -1, 115, -47, 83, -52,
            -85, 12, 5, 105, 29, -76, 56, 10, -11, -76, -94, -44, -25,
            21, 114, -4, -108, 34, -64, -59, 25},
        new byte[] { 22, -124, 70, -17, 16, -15, -28, -84, 8, 89, 71,
            -116, 110, 121, -110, 99, 117, 78, -113, 15, -6, -121, 102,
            111, -114, -128, -1, -108, -37, 97, 107, 61},
            null, false),
  };

  /**
   * Returns the shared static array itself, not a copy. Any element a caller replaces is therefore
   * seen by every later caller, and callers must treat the result as read-only.
   */
  static InstantiateVector [] vectorsFor(DrbgType type) {  
    // The == test compares references, so only the three DrbgType constants named here can match.
    if (type == DrbgType.HMACDRBG) {
      return hmacDrbgVectors;  
    } else if (type == DrbgType.HASHDRBG) {
      return hashDrbgVectors;
    } else if (type == DrbgType.CTRDRBG) {
      return ctrDrbgVectors;
    }
    // Reached for a null type or any other DrbgType. The caller gets null and must check for it
    // before indexing, or a NullPointerException follows.
    return null;
  }
}
