/*
 * Base for payloads whose content is an ordered list of spec parameters, built once by the
 * subclass and then reused for evaluation, visiting, conversion, value copying, XML persistence,
 * editing, VSE carrier transfer, equality and hashing. Each of these walks that list and delegates
 * to each parameter, so list order fixes XML order and the index-based pairing in copyTo.
 * Conversion goes parameter by parameter through AssetUtils and only between spec parameter
 * containers. Carrier transfer pushes each parameter's tag as a metadata prefix and pops it again
 * after that parameter.
 */
package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class AbstractSpecPayload<C> extends AbstractConvertiblePayload<C> implements SpecParameterContainer,PortablePayload<C>
{
//variables

    private static final Log logger = LogFactory.getLog(AbstractSpecPayload.class);
	/**
	 * Cached parameter list, null until the first getSpecParameters call fills it from
	 * createSpecParameterList.
	 */
	private List<? extends SpecParameter<?,?>> specParameterList;

//methods

	//**************************************************************************
	//** SpecParameterContainer interface

	public final List<? extends SpecParameter<?,?>> getSpecParameters()
	{
		List<? extends SpecParameter<?,?>> ret = specParameterList;
		// Built on first use and stored, so later calls return the same list instance.
		if(ret == null)
		{
			specParameterList = ret = createSpecParameterList();
		}
		return ret;
	}

	//**************************************************************************
	//** creation methods

	protected abstract List<? extends SpecParameter<?,?>> createSpecParameterList ();

	//**************************************************************************
	//** evaluate

	public void evaluate(AssetContext context,TestExec testExec, ProgressCallback cb) throws LisaException
	{
		List<? extends SpecParameter<?,?>> params = getSpecParameters();
		// The wrapped progress callback is sized by the parameter count, and each parameter then
		// takes its own counter from nextCounter, in list order.
		cb = ProgressUtils.wrapCounter(cb, params.size());
		for(SpecParameter<?,?> spec : params)
		{
			spec.evaluate(context,testExec, ProgressUtils.nextCounter(cb));
		}
	}
	
	@Override
    public void visitParameters( AssetContext context, TypeModelVisitor visitor ) throws LisaException{
		// Descends into each parameter instead of the empty default from AbstractPayload, so
		// visitors reach nested payloads.
		for(SpecParameter<?,?> listParam: this.getSpecParameters())
			listParam.visit(context,visitor);
	}
	
	//**************************************************************************
	//** implementation of the Convertible interface
	
	@Override
	public String copyParametersTo(AssetContext context,Payload<?> newPayload,ConvertibleCallback callback) throws ConversionCanceledException
	{
		// Targets that are not spec parameter containers get the not-supported marker string
		// instead of the object-based conversion of the superclass.
		if(!(newPayload instanceof SpecParameterContainer)){
			return Convertible.CONVERSION_NOT_SUPPORTED;
		}
		return AssetUtils.copyParameters(context,this,(SpecParameterContainer)newPayload,callback);
	}
	
	@Override
	public String copyParametersFrom(AssetContext context,Payload<?> originalPayload,ConvertibleCallback callback) throws ConversionCanceledException
	{
		if(!(originalPayload instanceof SpecParameterContainer)){
			return Convertible.CONVERSION_NOT_SUPPORTED;
		}
		// Same check in reverse: values are copied from the original into this payload.
		return AssetUtils.copyParameters(context,(SpecParameterContainer)originalPayload,this,callback);
	}

	/**
	 * Pairs parameters by index, so both lists must line up position for position; the loop runs
	 * over this list's length, so the target list must be at least as long. Returns the target it
	 * was given.
	 */
	protected AbstractSpecPayload<C> copyTo(AbstractSpecPayload<C> that)
	{
		List<? extends SpecParameter<?,?>> thisSpecs = this.getSpecParameters();
		List<? extends SpecParameter<?,?>> thatSpecs = that.getSpecParameters();
		for(int i=0; i<thisSpecs.size(); i++)
		{
            // Raw types let copyValueTo take a parameter whose generic type is not known
            // statically.
            SpecParameter thatParam = thatSpecs.get(i);
            SpecParameter thisParam = thisSpecs.get(i);
			thisParam.copyValueTo(thatParam);
		}
		return that;
	}

	//**************************************************************************
	//** ParamteterPersistent

	public void readFromXml (AssetContext context,Element e) throws LisaException
	{
		// Each parameter reads its own part from the same element, in list order.
		for(SpecParameter<?,?> spec : getSpecParameters())
		{
			spec.readFromXml(context,e);
		}
	}
	public void writeToXml (AssetContext context,PrintWriter ps)
	{
		for(SpecParameter<?,?> spec : getSpecParameters())
		{
			spec.writeToXml(context,ps);
		}
	}

	//**************************************************************************
	//** override of the AbstractPayload interface

	public PayloadEditorPlugin getEditorPlugin(AssetContext context)
	{
		// Editing and viewing share one plugin class, told apart only by the view-only flag.
		return getEditorPlugin(context, false);
	}

	public PayloadViewerPlugin getViewerPlugin(AssetContext context)
	{
		return getEditorPlugin(context, true);
	}

	protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean viewOnly)
	{
		return new SpecPayloadEditorPluginImpl(context, this, viewOnly);
	}

	//**************************************************************************
	//** implementation of the PortablePayload interface
	
	public void writeToVseCarrier(AssetContext context, IBodyCarrier portal, ParameterList config) throws LisaException{
		// add our params as meta data
		for(SpecParameter<?,?> spec : this.getSpecParameters()) {
			// The key is this parameter's metadata name under the pushed prefix; the pop in
			// finally runs even when writing throws, so the prefix never leaks to the next
			// parameter.
			String key = AssetUtils.pushVseMetaDataPrefix(spec.getTag());
			try {
				// see if this is a payload
				if(spec instanceof PortablePayload ) {
					// A parameter that is itself portable writes its own data; a parameter that is
					// neither portable nor a spec payload writes nothing.
					PortablePayload<?> payload = (PortablePayload<?>) spec;
					payload.writeToVseCarrier(context, portal, config);
				}else if(spec instanceof SpecPayload) {
					SpecPayload spay = (SpecPayload) spec;
					// A spec payload delegates to its held payload when that is portable;
					// otherwise the value instance's toString is stored under the key, and a null
					// instance writes nothing.
					Payload<?> payload = spay.getValue();
					if(payload instanceof PortablePayload ){
						((PortablePayload<?>)payload).writeToVseCarrier(context, portal, config);
					}else{
						Object obj = spay.getValueInstance(context);
						if(obj != null){
							portal.getMetaData().setParameterValue(key, obj.toString());
						}
					}
				}
			}finally{
				AssetUtils.popVseMetaDataPrefix();
			}
		}
	}
	/**
	 * Returns true if any portable parameter reports a read, or if a spec payload not tagged
	 * "Payload" was read through its portable payload; values restored from plain metadata never
	 * count.
	 */
	public boolean readFromVseCarrier(AssetContext context, IBodyCarrier portal,TestExec exec){
		boolean ret = false;
		for(SpecParameter<?,?> spec : this.getSpecParameters()) {
			String key = AssetUtils.pushVseMetaDataPrefix(spec.getTag());
			try {
				// see if this is a payload
				if(spec instanceof PortablePayload ) {
					PortablePayload<?> payload = (PortablePayload<?>) spec;
					ret |= payload.readFromVseCarrier(context, portal, exec);
				}else if(spec instanceof SpecPayload) {
					SpecPayload spay = (SpecPayload) spec;
					Payload<?> payload = spay.getOrPopulateValue(context, false);
					// A portable held payload that reports success falls through to the flag
					// update below; anything else falls back to the plain metadata value under the
					// key.
					if((payload instanceof PortablePayload ) &&
							((PortablePayload<?>)payload).readFromVseCarrier(context, portal, exec)){
					}else{
						String val = portal.getMetaData().get(key);
						if(val != null){
							try{
								// A value that can't be set is only logged at debug level, so one
								// bad metadata entry does not stop the other parameters.
								spay.setValueInstance(context, val);
							}catch(LisaException e){
								if(logger.isDebugEnabled())
									logger.debug("Error reading metadata property "+key+"="+val+": "+e.getMessage(),e);
							}
						}
						// Skips the flag update, so a metadata fallback leaves the result
						// unchanged.
						continue;
					}
					// the top-level "Payload" parameter alone does not count as read
					if(!"Payload".equals(spec.getTag()))
						ret = true;
				}
			}finally {AssetUtils.popVseMetaDataPrefix();}
		}
		return ret;
	}

	public void writeToTestNode(AssetContext context,String dataclass, TestNode node, ParameterList config, ParameterList nodePropertyList) throws LisaException
	{
		// Spec payloads do not support test nodes: writing throws, and reading always reports
		// nothing read.
		throw new LisaException("Unsupported",null);
	}
	public boolean readFromTestNode(AssetContext context,TestNode node, TestExec exec)
	{
		return false;
	}
	
	//**************************************************************************
	//** overrides of the Object interface
	
	@Override
	public String toString()
	{
		// Renders as XML using the default factory's root context, whatever context the payload
		// was built in.
		return AssetUtils.payloadToXml(DefaultAssetContextFactory.getInstance().getRootAssetContext(),this);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj) return true;
		// The classes must match exactly, so a subclass instance never equals its parent;
		// List.equals then compares the parameters element by element.
		if(obj == null || getClass() != obj.getClass()) return false;
		List<? extends SpecParameter<?,?>> first = getSpecParameters();
		@SuppressWarnings("unchecked")
        AbstractSpecPayload<C> payload = (AbstractSpecPayload<C>) obj;
		List<? extends SpecParameter<?,?>> second = payload.getSpecParameters();
		return first.equals(second);
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same list that equals compares, keeping the two consistent.
		List<? extends SpecParameter<?,?>> list = getSpecParameters();
		return list.hashCode();
	}
}
