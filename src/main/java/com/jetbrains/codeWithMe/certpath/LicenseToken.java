package com.jetbrains.codeWithMe.certpath;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LicenseToken {

  private static final String SEPARATOR = "";
  private static final CertificateChainBuilder PRODUCTION_CHAIN_BUILDER;
  private static final CertificateChainBuilder DEVELOPMENT_CHAIN_BUILDER;

  private static final Function<Map<String, JsonElement>, String> OWNER;
  private static final Function<Map<String, JsonElement>, String> ORGANIZATION;
  private static final Function<Map<String, JsonElement>, String> CONTACT;
  private static final Function<Map<String, JsonElement>, String> DESCRIPTION;
  private static final Function<Map<String, JsonElement>, String> ID;
  private static final Function<Map<String, JsonElement>, Boolean> TRIAL;
  private static final Function<Map<String, JsonElement>, String> EDITION;
  private static final Function<Map<String, JsonElement>, String> CHECKSUM;
  private static final Function<Map<String, JsonElement>, Integer> GRACE_PERIOD_DAYS;
  private static final Function<Map<String, JsonElement>, Boolean> AUTO_RENEWAL;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> ENTRIES;
  private static final Function<Map<String, JsonElement>, String> ENTRY_NAME;
  private static final Function<Map<String, JsonElement>, LocalDate> ENTRY_EXPIRATION_DATE;
  private static final Function<Map<String, JsonElement>, LocalDate> ENTRY_START_DATE;
  private static final Function<Map<String, JsonElement>, Boolean> ENTRY_ENABLED;
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> ENTRY_PROPERTIES;
  private static final Function<Map<String, JsonElement>, String> FLAG_PROPERTY;
  private static final Function<Map<String, JsonElement>, String> NOTE_PROPERTY;
  private static final Function<Map<String, JsonElement>, String> PRESET_PROPERTY;

  private final String token;
  private final Map<String, JsonElement> claims;

  private static final String[] encryptedStrings;
  private static final String[] decryptedStrings;

  // Seed table for decrypting the string constants, indexed by the first encrypted character
  private static final int[] DECRYPT_TABLE = {
      243, 239, 127, 74, 198, 23, 100, 68, 28, 102,
      205, 20, 86, 54, 88, 233, 113, 76, 158, 155,
      99, 147, 98, 240, 163, 140, 144, 111, 178, 150,
      43, 195, 31, 170, 63, 173, 3, 35, 216, 118,
      190, 196, 252, 126, 81, 250, 197, 211, 112, 154,
      180, 121, 89, 96, 183, 69, 10, 176, 107, 153,
      82, 17, 30, 105, 168, 145, 184, 224, 133, 128,
      151, 225, 212, 53, 8, 21, 5, 247, 117, 234,
      0, 172, 16, 236, 218, 59, 221, 56, 58, 22,
      123, 26, 171, 157, 222, 146, 135, 67, 94, 213,
      227, 33, 156, 42, 9, 64, 14, 131, 187, 210,
      109, 37, 25, 251, 78, 181, 232, 101, 166, 57,
      204, 66, 41, 242, 203, 230, 122, 217, 149, 70,
      71, 206, 143, 200, 186, 47, 229, 174, 132, 90,
      159, 134, 219, 97, 77, 110, 91, 191, 40, 199,
      160, 2, 19, 32, 55, 7, 80, 235, 6, 49,
      61, 60, 4, 237, 136, 238, 175, 231, 93, 51,
      34, 185, 18, 85, 13, 161, 248, 148, 24, 108,
      245, 138, 246, 220, 228, 142, 75, 189, 65, 79,
      116, 162, 38, 87, 202, 62, 193, 254, 52, 152,
      39, 120, 244, 104, 214, 29, 253, 50, 201, 215,
      125, 137, 255, 1, 124, 44, 139, 192, 45, 129,
      103, 48, 12, 114, 141, 92, 130, 207, 72, 188,
      182, 11, 73, 167, 115, 223, 84, 36, 106, 208,
      177, 83, 95, 209, 119, 194, 15, 164, 249, 179,
      165, 27, 46, 241, 169, 226
  };

  static {
    long key = 115436614068244L;

    // The encrypted string table is stored as length-prefixed chunks in two parts
    int[] mask = {113, 59, 40, 75, 8, 125, 27};
    String[] strings = new String[24];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    int chunkLength = '\u0015';
    int position = -1;
    int chunkKey = 78;
    boolean lastPart = false;
    while (dataLength > 0) {
      position++;
      char[] chars = data.substring(position, position + chunkLength).toCharArray();
      for (int index = 0; index < chars.length; index++) {
        chars[index] = (char) (chars[index] ^ (chunkKey ^ mask[index % 7]));
      }
      strings[count++] = new String(chars).intern();
      if ((position += chunkLength) < dataLength) {
        chunkLength = data.charAt(position);
        continue;
      }
      if (lastPart)
        break;
      data = "";
      dataLength = data.length();
      chunkLength = '\u000b';
      position = -1;
      chunkKey = 61;
      lastPart = true;
    }
    encryptedStrings = strings;
    decryptedStrings = new String[24];

    PRODUCTION_CHAIN_BUILDER = CertificateChainBuilder.forProduction();
    DEVELOPMENT_CHAIN_BUILDER = CertificateChainBuilder.forDevelopment();
    OWNER = stringAccessor(decrypt(778031520 + 22015, -778031520 - 16451, (int) key));
    ORGANIZATION = stringAccessor(decrypt(778031520 + 22014, 778031520 + 29633, (int) key));
    CONTACT = stringAccessor(decrypt(778031520 + 22001, -778031520 - 26421, (int) key));
    DESCRIPTION = stringAccessor(decrypt(778031520 + 22000, 778031520 + 16982, (int) key));
    ID = stringAccessor(decrypt(778031520 + 22003, 778031520 + 29206, (int) key));
    TRIAL = booleanAccessor(decrypt(778031520 + 22002, 778031520 + 18783, (int) key));
    EDITION = stringAccessor(decrypt(778031520 + 22005, -778031520 - 29259, (int) key));
    CHECKSUM = stringAccessor(decrypt(778031520 + 22004, -778031520 - 17941, (int) key));
    GRACE_PERIOD_DAYS = intAccessor(decrypt(778031520 + 22007, 778031520 + 28935, (int) key));
    AUTO_RENEWAL = booleanAccessor(decrypt(778031520 + 22006, -778031520 - 18718, (int) key));
    ENTRIES = listAccessor(decrypt(778031520 + 21993, -778031520 - 30571, (int) key));
    ENTRY_NAME = stringAccessor(decrypt(778031520 + 21992, 778031520 + 17966, (int) key));
    ENTRY_EXPIRATION_DATE = dateAccessor(decrypt(778031520 + 21995, 778031520 + 11989, (int) key));
    ENTRY_START_DATE = dateAccessor(decrypt(778031520 + 21994, 778031520 + 22135, (int) key));
    ENTRY_ENABLED = booleanAccessor(decrypt(778031520 + 21997, -778031520 - 31669, (int) key));
    ENTRY_PROPERTIES = accessor(decrypt(778031520 + 21996, -778031520 + -(char) -22021, (int) key), element -> {
      if (element instanceof JsonObject) {
        return (JsonObject) element;
      }
      return Collections.emptyMap();
    });
    FLAG_PROPERTY = stringAccessor(decrypt(778031520 + 22013, -778031520 + -(char) -29457, (int) key));
    NOTE_PROPERTY = stringAccessor(decrypt(778031520 + 21999, 778031520 + (char) -22225, (int) key));
    PRESET_PROPERTY = stringAccessor(decrypt(778031520 + 21998, 778031520 + 13911, (int) key));
  }

  public LicenseToken(String token) throws Exception {
    this(token, false);
  }

  public LicenseToken(String token, boolean devmode) throws Exception {
    long key = 46622769497959L;
    this.token = token;
    String[] components = token.split(SEPARATOR);
    if (components.length != 4) {
      throw new InvalidTokenException(decrypt(899533410 - (char) -32392, -899533410 - -22835, (int) key));
    }
    JsonElement payload = Json.Default.parseToJsonElement(verify(components[1], components[2], components[3], devmode));
    if (payload instanceof JsonObject) {
      this.claims = (JsonObject)payload;
    } else {
      throw new InvalidTokenException(decrypt(899533410 - (char) -32393, -899533410 - -24822, (int) key));
    }

    if (!components[0].equals(getId())) {
      throw new InvalidTokenException(decrypt(899533410 - (char) -32390, -899533410 - -24758, (int) key));
    }
  }

  /**
   * Tries to build a token from an opaque blob and verify that it's valid.
   *
   * @param newToken is an opaque blob to parse
   * @param oldTokens is a collection of entry names, one of which the token must contain
   * @return the token if verification and parsing were successful and it contains one of the names, null otherwise.
   */
  static public LicenseToken create(String newToken, Iterable<String> oldTokens) {
    try {
      if (newToken == null) return null;
      var dropTokens = new HashSet<String>();
      for (var t : oldTokens) dropTokens.add(t);
      if (dropTokens.isEmpty()) return null;

      var lt = new LicenseToken(newToken);

      for (var t : lt.getEntryNames()) {
        if (dropTokens.contains(t))
          return lt;
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  public String getToken() {
    return token;
  }

  @Nullable
  public String getOwner() {
    return OWNER.apply(claims);
  }

  @Nullable
  public String getOrganization() {
    return ORGANIZATION.apply(claims);
  }

  @Nullable
  public String getContact() {
    return CONTACT.apply(claims);
  }

  @Nullable
  public String getDescription() {
    return DESCRIPTION.apply(claims);
  }

  @Nullable
  public String getId() {
    return ID.apply(claims);
  }

  public boolean isTrial() {
    return Boolean.TRUE.equals(TRIAL.apply(claims));
  }

  public boolean isAutoRenewal() {
    return Boolean.TRUE.equals(AUTO_RENEWAL.apply(claims));
  }

  @Nullable
  public String getEdition() {
    return EDITION.apply(claims);
  }

  @Nullable
  public String getChecksum() {
    return CHECKSUM.apply(claims);
  }

  public int getGracePeriodDays() {
    Integer days = GRACE_PERIOD_DAYS.apply(claims);
    if (days == null) return 0;
    return days;
  }

  /**
   * Returns the names of all entries of the token.
   *
   * @return entry names, without missing ones
   */
  @NotNull
  public Iterable<String> getEntryNames() {
    var currentTokens = StreamSupport.stream(ENTRIES.apply(claims).spliterator(), false).map(ENTRY_NAME);

    return currentTokens.filter(Objects::nonNull).collect(Collectors.toList());
  }

  @Nullable
  public LocalDate getExpirationDate(String field) {
    return ENTRY_EXPIRATION_DATE.apply(findEntry(field));
  }

  @Nullable
  public LocalDate getStartDate(String field) {
    return ENTRY_START_DATE.apply(findEntry(field));
  }

  public boolean isEnabled(String field) {
    return Boolean.TRUE.equals(ENTRY_ENABLED.apply(findEntry(field)));
  }

  public boolean isExpired(String field) {
    var objectValue = findEntry(field);
    if (objectValue.isEmpty()) return true;
    var expLocalDate = ENTRY_EXPIRATION_DATE.apply(objectValue);
    if (expLocalDate == null) return false;
    LocalDate now = LocalDate.now();

    // Past the expiration date the grace period still applies
    if (expLocalDate.isBefore(now))
      return expLocalDate.plusDays(1 + getGracePeriodDays()).isBefore(now);

    return false;
  }

  public int getIntProperty(String field) {
    long key = 105200104890724L;
    try {
      var rawValue = getProperty(field, decrypt(-824037090 - 16948, -824037090 - 21827, (int) key));
      return (rawValue == null ? -1 : Integer.parseInt(rawValue));
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  @Nullable
  public Boolean getFlag(String field) {
    var objectValue = findEntry(field);
    var rawValue = FLAG_PROPERTY.apply(ENTRY_PROPERTIES.apply(objectValue));
    if (rawValue == null) return null;
    return Boolean.parseBoolean(rawValue);
  }

  @Nullable
  public String getNote(String field) {
    var objectValue = findEntry(field);
    return NOTE_PROPERTY.apply(ENTRY_PROPERTIES.apply(objectValue));
  }

  @Nullable
  public String getProperty(String field, String commonField) {
    long key = 69226746015079L;
    var accessor = decrypt(463070310 + (char) -376, -463070310 + -(char) -18536, (int) key).equals(commonField)
            ? PRESET_PROPERTY
            : stringAccessor(commonField);
    var objectValue = findEntry(field);
    return accessor.apply(ENTRY_PROPERTIES.apply(objectValue));
  }

  @NotNull
  private Map<String, JsonElement> findEntry(String claim) {
    for (Map<String, JsonElement> entry : ENTRIES.apply(claims)) {
      if (claim.equals(ENTRY_NAME.apply(entry)))
        return entry;
    }
    return Collections.emptyMap();
  }

  private static String verify(String claim, String signature, String cert, boolean dev) throws Exception {
    long key = 6695716154759L;
    Verifier verifier = new Verifier();
    CertificateChainBuilder verifier_ = dev ? DEVELOPMENT_CHAIN_BUILDER : PRODUCTION_CHAIN_BUILDER;
    CertPathResult res = verifier_.buildCertPath(Base64.getDecoder().decode(cert), Collections.emptySet(), false);

    CertPath certPath = res.getCertPath();
    List<? extends Certificate> certificates = certPath.getCertificates();
    verifier.addCertificates(certificates);

    byte[] note = Base64.getDecoder().decode(claim);
    verifier.update(note, 0, note.length);
    if (verifier.verify(Base64.getDecoder().decode(signature)))
      return new String(note, StandardCharsets.UTF_8);
    throw new InvalidTokenException(decrypt(-137885640 - -22999, 137885640 - 7820, (int) key));
  }

  private static Function<Map<String, JsonElement>, Integer> intAccessor(String key) {
    return accessor(key, element -> {
      if (!(element instanceof JsonPrimitive))
        return null;
      JsonPrimitive s = (JsonPrimitive)element;
      if (s.isString())
        return null;
      try {
        return Integer.parseInt(s.getContent());
      } catch (NumberFormatException ignored) {
        return null;
      }
    });
  }

  private static Function<Map<String, JsonElement>, String> stringAccessor(String key) {
    return accessor(key, element -> {
      if (!(element instanceof JsonPrimitive))
        return null;
      JsonPrimitive s = (JsonPrimitive)element;
      if (!s.isString())
        return null;
      return s.getContent();
    });
  }

  private static Function<Map<String, JsonElement>, Boolean> booleanAccessor(String key) {
    return accessor(key, element -> {
      if (!(element instanceof JsonPrimitive))
        return null;
      JsonPrimitive s = (JsonPrimitive)element;
      if (s.isString())
        return null;
      return Boolean.parseBoolean(s.getContent());
    });
  }

  private static Function<Map<String, JsonElement>, LocalDate> dateAccessor(String key) {
    return accessor(key, element -> {
      if (!(element instanceof JsonPrimitive))
        return null;
      JsonPrimitive s = (JsonPrimitive)element;
      if (!s.isString())
        return null;
      return parseDate(s.getContent());
    });
  }

  @Nullable
  public static LocalDate parseDate(@NotNull String dateString) {
    try {
      return LocalDate.parse(dateString);
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> listAccessor(String key) {
    return accessor(key, element -> {
      if (!(element instanceof JsonArray))
        return Collections.emptyList();
      JsonArray s = (JsonArray)element;
      Function<JsonElement, Map<String, JsonElement>> toObject = item -> {
        if (!(item instanceof JsonObject))
          return null;
        return (JsonObject)item;
      };
      return s.stream().map(toObject).filter(Objects::nonNull).collect(Collectors.toList());
    });
  }

  private static <T> Function<Map<String, JsonElement>, T> accessor(String key, Function<JsonElement, T> mapper) {
    return (map) -> mapper.apply(map.get(key));
  }

  private static String decrypt(int id, int seed, int key) {
    int index = (id ^ key ^ 0xf8d) & 0xffff;
    if (index >= encryptedStrings.length || encryptedStrings[index] == null) return "";
    if (decryptedStrings[index] == null) {
      char[] chars = encryptedStrings[index].toCharArray();
      int shift = DECRYPT_TABLE[chars[0] & 0xff];
      int mixed = seed ^ key;
      int even = (mixed & 0xff) - shift;
      if (even < 0) {
        even += 256;
      }
      int odd = ((mixed & 0xffff) >>> 8) - shift;
      if (odd < 0) {
        odd += 256;
      }
      // Even and odd positions use separate rolling keys
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ even);
          even = ((even >>> 3 | even << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ odd);
          odd = ((odd >>> 3 | odd << 5) ^ chars[i]) & 0xff;
        }
      }
      decryptedStrings[index] = new String(chars).intern();
    }
    return decryptedStrings[index];
  }
}
