/*
 * Enumerates three-letter language codes whose toString is the lowercase name, and resolves
 * strings back to constants through a map filled once at class load.
 */
package ai.melteria.lingua;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum IsoCode639_3 {
  AFR, SQI, ARA, HYE, AZE, EUS, BEL, BEN, NOB, BOS, BUL, CAT, ZHO, HRV,
  CES, DAN, NLD, ENG, EPO, EST, FIN, FRA, LUG, KAT, DEU, ELL, GUJ, HEB,
  HIN, HUN, ISL, IND, GLE, ITA, JPN, KAZ, KOR, LAT, LAV, LIT, MKD, MSA,
  MRI, MAR, MON, NNO, FAS, POL, POR, PAN, RON, RUS, SRP, SNA, SLK, SLV,
  SOM, SOT, SPA, SWA, SWE, TGL, TAM, TEL, THA, TSO, TSN, TUR, UKR, URD,
  VIE, CYM, XHO, YOR, ZUL;

  private static final Map<String, IsoCode639_3> BY_CODE = new HashMap<>();
  static {
    for (IsoCode639_3 code : values()) BY_CODE.put(code.toString(), code);
  }

  public static IsoCode639_3 fromString(String value) {
    // Lowercasing makes lookup case-insensitive, so "ENG" and "eng" both give ENG; a null value
    // throws NullPointerException here.
    IsoCode639_3 code = BY_CODE.get(value.toLowerCase(Locale.ROOT));
    if (code == null) {
      throw new IllegalArgumentException("Unknown ISO 639-3 code: " + value);
    }
    return code;
  }

  @Override
  public String toString() {
    return name().toLowerCase(Locale.ROOT);
  }
}
