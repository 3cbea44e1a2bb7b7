/*
 * Wraps a single Jackson 2 ObjectMapper that the constructor configures once with snake_case
 * property names, an unknown-property policy, a null-inclusion rule and optional indentation. The
 * same mapper is then reused for byte and string conversion. getMapper exposes that instance, so
 * changes made through it affect every later call.
 */
package solrafen.frameworks.util.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

    /**
     * JSon mapper using snake_case property names
     */
    public class Json {

        private final ObjectMapper mMapper;

        public Json(boolean pFailOnUnknownProperties, boolean pSerializeNull) {
            this(pFailOnUnknownProperties, pSerializeNull, false);
        }

        public Json(boolean pFailOnUnknownProperties, boolean pSerializeNull, boolean pIndent) {
            // Once configured, ObjectMapper can be shared across threads for reading and writing,
            // so one instance serves all calls.
            mMapper = new ObjectMapper(); // can reuse
            mMapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
            // When false, JSON fields with no matching property are ignored instead of raising an
            // error.
            mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, pFailOnUnknownProperties);
            // ALWAYS writes null-valued properties as null; NON_NULL leaves them out of the
            // output.
            mMapper.setSerializationInclusion(pSerializeNull ? JsonInclude.Include.ALWAYS : JsonInclude.Include.NON_NULL);
            mMapper.configure(SerializationFeature.INDENT_OUTPUT, pIndent);
        }

        public byte[] serialize(Object pObj) throws JsonProcessingException {
            return mMapper.writeValueAsBytes(pObj);
        }

        public <T> T deserialize(byte[] pJson, Class<T> pClass) throws JsonParseException,
                JsonMappingException, IOException {
            return mMapper.readValue(pJson, pClass);
        }

        public <T> T deserialize(String pJson, Class<T> pClass) throws JsonParseException,
                JsonMappingException, IOException {
            return mMapper.readValue(pJson, pClass);
        }

        public ObjectMapper getMapper() {
            return mMapper;
        }
    }
