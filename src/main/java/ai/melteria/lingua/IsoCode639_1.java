/*
 * Fixed set of two-letter code constants whose declaration order, which sets ordinal and values()
 * order, is not alphabetical; only toString is overridden.
 */
package ai.melteria.lingua;

import java.util.Locale;

/**
 * Two-letter language codes; toString gives the lowercase name, e.g. EN as "en", which is the
 * folder name the language's models are read from.
 */
public enum IsoCode639_1 {
  AF, SQ, AR, HY, AZ, EU, BE, BN, NB, BS, BG, CA, ZH, HR,
  CS, DA, NL, EN, EO, ET, FI, FR, LG, KA, DE, EL, GU, HE,
  HI, HU, IS, ID, GA, IT, JA, KK, KO, LA, LV, LT, MK, MS,
  MI, MR, MN, NN, FA, PL, PT, PA, RO, RU, SR, SN, SK, SL,
  SO, ST, ES, SW, SV, TL, TA, TE, TH, TS, TN, TR, UK, UR,
  VI, CY, XH, YO, ZU;

  @Override
  public String toString() {
    // Locale.ROOT keeps the result fixed whatever the default locale; under a Turkish locale, IS
    // would otherwise become a dotless "ıs".
    return name().toLowerCase(Locale.ROOT);
  }
}
