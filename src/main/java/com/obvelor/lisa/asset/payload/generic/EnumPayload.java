/*
 * Holds one constant of a given enum class and converts it to and from the constant's name. The
 * two-argument readFromObject does all parsing: the String branch of the callback overload,
 * readFromXml and readFromVseCarrier all pass through it. It stores a value only on success and
 * returns error text otherwise. writeToObject, writeToXml and writeToVseCarrier all emit
 * value.name(), and they write nothing when value is null.
 */
package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractConvertiblePayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Payload for data stored in enumerations.
 */
public class EnumPayload<E extends Enum> extends AbstractConvertiblePayload<E> implements Cloneable, PortablePayload<E> {

    /**
     * Fixed at construction; getType reports its name, and readFromObject uses it to check or
     * parse input.
     */
    private final Class<E> enumClass;
    /**
     * Null until something is read; createInstance returns it as is.
     */
    private E value;

    /**
     * Creates a new {@code EnumPayload} instance.
     *
     * @param enumClass class of enumeration which will be used in this payload
     */
    public EnumPayload(Class<E> enumClass) {
        this.enumClass = enumClass;
    }

    /**
     * Returns enum class handled by this payload.
     *
     * @return enum class handled by this payload
     */
    public Class<E> getEnumClass() {
        return enumClass;
    }

    @Override
    public Object writeToObject(AssetContext context, String type, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        // name() is used rather than toString(), so the result parses back with Enum.valueOf in
        // readFromObject.
        if (String.class.getName().equals(type)) {
            return value == null ? null : value.name();
        }
        return super.writeToObject(context, type, callback);
    }

    @Override
    public String readFromObject(AssetContext context, Object object, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        if (object instanceof String) {
            // A String is routed to the two-argument overload, so no editor callback is involved.
            return readFromObject(context, object);
        }
        return super.readFromObject(context, object, callback);
    }

    @Override
    public String getType() {
        return getEnumClass().getName();
    }

    @Override
    public E createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
        return value;
    }

    @Override
    public String readFromObject(AssetContext context, Object object) {
        // isAssignableFrom also accepts a constant that has its own body, whose runtime class is a
        // subclass of the enum class.
        if (object != null && getEnumClass().isAssignableFrom(object.getClass())) {
            value = (E) object;
            return null;
        } else if (object instanceof String) {
            try {
                // Enum.valueOf needs the exact, case-sensitive constant name; for an enum with
                // RED, "red" fails and reaches the catch.
                value = (E) Enum.valueOf(getEnumClass(), (String) object);
                return null;
            } catch (IllegalArgumentException e) {
                // On a bad name the current value is kept and the message is returned.
                return "Invalid value \"" + object + "\" for enum class " + getEnumClass();
            }
        } else {
            // A null input also ends here, with the message "Unsupported value type: null".
            return "Unsupported value type: " + (object == null ? "null" : object.getClass());
        }
    }

    @Override
    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        // noop
    }

    @Override
    public Payload<E> deepClone() {
        try {
            // clone() gives a shallow copy that shares enumClass; sharing the value is a full
            // copy, because each enum constant exists once.
            EnumPayload<E> copy = (EnumPayload<E>) clone();
            copy.value = value;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void readFromXml(AssetContext context, Element element) throws LisaException {
        // Element text that is absent keeps the current value; an unknown name is raised as a
        // LisaException carrying readFromObject's message.
        String text = XMLUtils.getChildText(element);
        if (text != null) {
            String ret = readFromObject(context, text);
            if (ret != null) {
                throw new LisaException(ret, null);
            }
        }
    }

    @Override
    public void writeToXml(AssetContext context, PrintWriter ps) {
        if (value != null) {
            // A null value writes no text, so readFromXml later finds none and keeps whatever
            // value it holds.
            XMLUtils.encodeString(ps, value.name());
        }
    }

    @Override
    public void writeToTestNode(AssetContext context, String prefix, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
        // Always throws.
        throw new LisaException("Unsupported", null);
    }

    @Override
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
        return false;
    }

    @Override
    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
        String prefix = AssetUtils.getVseMetaDataPrefix();
        // This method writes the name into metadata under any non-null prefix; it does not check
        // for the body prefix.
        if (prefix != null) {
            E value = createInstance(context, null);
            if (value != null) {
                carrier.getMetaData().setParameterValue(prefix, value.name());
            }
        }
    }

    @Override
    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
        String prefix = AssetUtils.getVseMetaDataPrefix();
        if (prefix != null) {
            String string = carrier.getMetaData().get(prefix);
            if (string != null) {
                // True only when the metadata string names a constant of enumClass.
                return readFromObject(context, string) == null;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Gives "null" when no value is set.
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnumPayload that = (EnumPayload) o;

        // Only value is compared, not enumClass, so two payloads with null values are equal
        // whatever their enum classes.
        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }
}
