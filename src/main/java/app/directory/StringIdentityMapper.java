package app.directory;

import io.reactivex.functions.Function;

/**
 * Rx mapping function that passes each string to UcaasManager.access$3900 and returns the same
 * string unchanged, through one shared instance.
 */
public final class StringIdentityMapper implements Function<String, String> {
   public static final StringIdentityMapper INSTANCE = new StringIdentityMapper();

   private StringIdentityMapper() {
   }

   @Override
   public final String apply(String value) throws Exception {
      String text = value;
      UcaasManager.access$3900(text);
      return text;
   }
}
