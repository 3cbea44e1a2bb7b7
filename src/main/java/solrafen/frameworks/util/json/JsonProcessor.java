/*
 * Holds one Jackson 1.x ObjectMapper that the constructor configures and every serialize and
 * deserialize call reuses. The no-argument and one-argument constructors chain to the full one and
 * default both failure flags to true. The mapper omits null properties, maps camelCase names to
 * lower case with underscores, and registers CustomSerializerModule so that ByteSizeSpec is
 * carried as a string.
 */
package solrafen.frameworks.util.json;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Object mapper for JSON payloads, using lower case names with underscores,
 * skipping null values and registering the CustomSerializerModule.
 */
public class JsonProcessor {



    private final ObjectMapper mMapper;

    public JsonProcessor() {
    	this(true);
    }
    
    public JsonProcessor(boolean pFailOnUnknownProperties) {
    	this(pFailOnUnknownProperties, true);
    }
    
    public JsonProcessor(boolean pFailOnUnknownProperties, boolean pFailOnEmptyBean) {
    	mMapper = new ObjectMapper();
    	mMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    	// For example, a property named maxSize is written and read as max_size.
    	mMapper.setPropertyNamingStrategy( PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES );

    	
    	mMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, pFailOnUnknownProperties);
    	// When true, serializing an object with no detectable properties throws instead of writing
    	// {}.
    	mMapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, pFailOnEmptyBean);
    	mMapper.registerModule(new CustomSerializerModule());
		
    }


    public byte[] serialize(Object pObj) throws JsonGenerationException, JsonMappingException, IOException {
    	return mMapper.writeValueAsBytes(pObj);
    }
    
    public <T> T deserialize(byte[] pJson, Class<T> pClass) throws JsonParseException, JsonMappingException, IOException {
    	return mMapper.readValue(pJson, pClass);
    }
    
    public ObjectMapper getMapper() {
    	return mMapper;
    }
}
