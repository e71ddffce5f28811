/*
 * Lets Retrofit parse a response declared as ConfigDetailsBean according to its content type. A
 * JSON subtype is read by the Gson passed to create. Anything else, including a missing content
 * type, is read by SimpleXML's Persister. For every other type the factory returns null, which
 * makes Retrofit ask the next registered factory.
 */
package app.net.json;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.simpleframework.xml.core.Persister;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter for the client configuration ({@link ConfigDetailsBean}): the config is
 * served as XML (read with SimpleXML) or as JSON (read with the given Gson). Any other type is
 * left to the next converter factory.
 */
public final class ConfigConverterFactory extends Converter.Factory {

    private final Gson gson;

    private ConfigConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static ConfigConverterFactory create(Gson gson) {
        return new ConfigConverterFactory(gson);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // This is an identity comparison on the Type, so a parameterized type such as
        // List<ConfigDetailsBean> does not match and falls through.
        if (type != ConfigDetailsBean.class) {
            return null;
        }
        return new ConfigBodyConverter(gson);
    }

    static final class ConfigBodyConverter implements Converter<ResponseBody, ConfigDetailsBean> {

        private final Gson gson;

        ConfigBodyConverter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public ConfigDetailsBean convert(ResponseBody value) throws IOException {
            try {
                MediaType mediaType = value.contentType();
                String body = value.string();
                // Only the subtype is checked, as a lowercase substring. So application/json and
                // application/vnd.api+json pick Gson, while text/xml or a null content type pick
                // XML.
                if (mediaType != null && mediaType.subtype().toLowerCase().contains("json")) {
                    return gson.fromJson(body, ConfigDetailsBean.class);
                }
                // Passing false turns off strict mode, so XML elements with no matching field are
                // ignored instead of failing the parse.
                return new Persister().read(ConfigDetailsBean.class, body, false);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Unable to read config: " + e.getMessage(), e);
            } finally {
                // The body was already fully read by string(); closing it here covers every exit
                // path.
                value.close();
            }
        }
    }
}
