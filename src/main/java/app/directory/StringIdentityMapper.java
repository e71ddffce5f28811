package app.directory;

import io.reactivex.functions.Function;

public final class StringIdentityMapper implements Function {
   public static final StringIdentityMapper INSTANCE = new StringIdentityMapper();

   private StringIdentityMapper() {
   }

   @Override
   public final Object apply(Object value) throws Exception {
      String text = (String) value;
      UcaasManager.access$3900(text);
      return text;
   }
}
