/*
 * Registers a Jackson 1.x module that writes ByteSizeSpec through its toString and reads it back
 * by passing the JSON text to its public String constructor. StringConstDeserializer looks that
 * constructor up once at creation. Its deserialize method then trims string or numeric tokens and
 * hands them to _deserialize, which calls the constructor. Embedded objects are returned as they
 * are when they already have the target type.
 */
package solrafen.frameworks.util.json;

import solrafen.frameworks.util.ByteSizeSpec;

import java.io.IOException;
import java.lang.reflect.Constructor;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.deser.std.StdScalarDeserializer;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.ser.std.ToStringSerializer;

/**
 * Add support for ByteSizeSpec, written as its string form
 */
public class CustomSerializerModule extends SimpleModule {

    public CustomSerializerModule() {
		super("CommonSolrafenClasses",  new Version(1, 0, 0, null));
		
		addSerializer(ByteSizeSpec.class, new ToStringSerializer());
		addDeserializer(ByteSizeSpec.class, new StringConstDeserializer<ByteSizeSpec>(ByteSizeSpec.class));
    }
    
    
    public class StringConstDeserializer<T>	extends StdScalarDeserializer<T> {
    	private Constructor<T> mConstructor;
    	
    	public StringConstDeserializer(final Class<T> p_Class)	throws IllegalArgumentException {
    		super(p_Class);
			try {
		    	// Fails when the deserializer is built, rather than at parse time, if the type has
		    	// no public constructor taking a single String.
		    	mConstructor = p_Class.getConstructor(String.class);
			}catch(Exception ex){
				throw new IllegalArgumentException(ex);
			}
    	}

    	public final T deserialize(JsonParser pJp,	DeserializationContext pCtxt) throws IOException, JsonProcessingException {
    		if (pJp.getCurrentToken() == JsonToken.VALUE_STRING		|| pJp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT
    				|| pJp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
    			// Numeric tokens are read as their text too, so 42 in the JSON reaches the
    			// constructor as the string "42".
    			String text = pJp.getText().trim();
    			// Blank or whitespace-only text maps to null instead of calling the constructor.
    			if (text.length() == 0) {
    				return null;
    			}
    			try {
    				T result = _deserialize(text, pCtxt);
    				if (result != null) {
    					return result;
    				}
    			} catch (IllegalArgumentException e) {
    			}
    			// Reached when _deserialize returns null or throws IllegalArgumentException; the
    			// IOException that the default _deserialize raises on constructor failure
    			// propagates past this point instead.
    			throw pCtxt.weirdStringException(_valueClass,	"not a valid textual representation");
    		}
    		if (pJp.getCurrentToken() == JsonToken.VALUE_EMBEDDED_OBJECT) {
    			Object ob = pJp.getEmbeddedObject();
    			if (ob == null) {
    				return null;
    			}
    			if (_valueClass.isAssignableFrom(ob.getClass())) {
    				return (T) ob;
    			}
    			return _deserializeEmbedded(ob, pCtxt);
    		}
    		// Any other token, such as the start of an object or array, is reported as a mapping
    		// error.
    		throw pCtxt.mappingException(_valueClass);
    	}

    	protected T _deserializeEmbedded(Object pOb,
    			DeserializationContext pCtxt) throws IOException,
    			JsonProcessingException {
    		// default implementation throws:
    		throw pCtxt.mappingException("Don't know how to convert embedded Object of type " + pOb.getClass().getName() + " into " + _valueClass.getName());
    	}

    	/**
    	 * Main conversion method from String to desired type.
    	 * 
    	 */
    	protected T _deserialize(String pValue, DeserializationContext pCtxt)	throws IOException, JsonProcessingException {
			try {
				return mConstructor.newInstance(pValue);
			}catch(Exception ex){
		        IOException io = new IOException();
		        io.initCause(ex);
		        throw io;
			}
    	}
    }
}
