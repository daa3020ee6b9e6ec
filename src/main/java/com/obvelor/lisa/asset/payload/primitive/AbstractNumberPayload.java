package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.test.LisaException;

/**
 * Abstract class provides implementation for number based payload types (Byte, Long, Double, Float .. etc)
 * 
 * @param <C>
 *            The Object Class type of the number
 */
public abstract class AbstractNumberPayload<C extends Number> extends AbstractPrimitivePayload<C> {
    public static final @NonNls String CLASSNAME = "com.obvelor.lisa.asset.payload.primitive.AbstractNumberPayload";
    /**
     * Payload type URI.
     */
    public static final @NonNls String TYPE = "java.lang.Number";

    protected C number;

    /**
     * constructor required for anything deriving from us
     */
    protected AbstractNumberPayload(){}

    protected AbstractNumberPayload(C number) {
        this.number = number;
    }

    public void setValue(final C value) {
        this.number = value;
    }
    
    @Override
    public Payload<C> deepClone() {
        AbstractNumberPayload<C> copy;
        try {
            // The copy is made reflectively, so every concrete subclass needs an accessible
            // no-argument constructor or this throws IllegalStateException.
            copy = (AbstractNumberPayload<C>) getClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e){
            throw new IllegalStateException("Cannot create copy of class " + getClass() +": "+e.getMessage(), e); 
        }
        // The number reference is shared, not copied; the boxed Number types are immutable so
        // sharing is enough.
        copy.setValue(number);
        return copy;
    }


    @Override
    public C createInstance(final AssetContext context, final ProgressCallback callb) throws LisaException {
        return number;
    }

    public C getNumber() {
        return number;
    }

    @Override
    public  String copyParametersFrom(AssetContext context, Payload<?> payload, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        // Any number payload is accepted regardless of its concrete type; the value is narrowed or
        // widened through convert, so a Double 3.9 copied into a BytePayload becomes 3.
        if (payload instanceof AbstractNumberPayload) {
            Number nm = ((AbstractNumberPayload) payload).number;
            // A null source value is carried over as null instead of being passed to convert.
            if (nm == null){
                this.number = null;
            } else {
                this.number = this.convert(nm);
            }
            // Null means success, matching the readFromObject convention.
            return null;
        }
        return super.copyParametersFrom(context, payload, callback);
    }

    /**
     * used by derivitives to help set values : typically used in <code>readFromObject</code>
     * 
     * @param o
     *            object to convert
     * @param expType
     *            expected type
     * @param errKey
     *            i8ln string to use if we blow up
     * @return null on success, or a string to say why we didnt work
     */
    @SuppressWarnings("unchecked")
    protected final String readFromObject(Object o, Class<? extends Number> expType, String errKey) {
        if (o == null) {
            return ModuleAsset.resources.get(errKey);
        }

        String ret = null;
        // The class must match exactly; an Integer offered to a LongPayload is rejected rather
        // than converted.
        if (expType.equals(o.getClass())) {
            this.number = (C) o;
        } else {
            ret = ModuleAsset.resources.get(errKey);
        }

        return ret;
    }

    /**
     * cast the object correctly. By default this truncates
     * 
     * @param n
     *            number to cast
     * @return n cast in the correct class
     */
    protected abstract C convert(Number n);
   
    @Override
    public PayloadViewerPlugin getViewerPlugin(AssetContext ctx) {
        // No viewer is offered when the value is unset.
        return number == null ? null : new SimpleViewerPlugin(number.toString());
    }

    @Override
    public boolean equals(Object o) {
    	if (this == o) {
    		return true;
    	}
    	// Comparing exact classes keeps a BytePayload and a LongPayload holding equal-looking
    	// numbers from being equal.
    	if (o == null || getClass() != o.getClass()) {
    		return false;
    	}
    	
    	AbstractNumberPayload<?> that = (AbstractNumberPayload<?>)o;
    	
    	if (number != null ? !number.equals(that.number) : that.number != null) {
    		return false;
    	}
    	
    	return true;
    }

    @Override
    public int hashCode() {
    	// Matches equals: two payloads with null numbers hash to 0.
    	return number != null ? number.hashCode() : 0;
    }
}
