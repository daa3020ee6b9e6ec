/*
 * XStream converter that writes a server object as the client returned by its getClient. It
 * refuses to read any such type back.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.core.ModuleCore;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.rmi.RemoteException;

class PreventLisaServerObjectSerializationConverter implements Converter {

    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class aClass) {
        // Clients also implement LisaServerObject, so they are excluded; otherwise writing the
        // returned client would come back to this converter.
        return LisaServerObject.class.isAssignableFrom(aClass) && !ClientBase.class.isAssignableFrom(aClass);
    }

    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
        LisaServerObject svr = (LisaServerObject) value;
        try {
            ClientBase client = svr.getClient();
            // The client is written in place of the server, using whichever converter XStream
            // picks for the client's class.
            context.convertAnother(client);
        } catch (RemoteException rex) {
            // No client available, so nothing is written out.
        }
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Any XML that names a non-client server type fails with ConversionException.
        throw new ConversionException(ModuleCore.resources.get("autogen.net.PreventLisaServerObjectSerializationConverter.str.0", new String[] {}));
    }
}
