/*
 * Keeps a string-keyed map whose entries pair a template entry, which carries a map key, a
 * template key and a template parameter, with a spec payload that holds the value. Values arrive
 * key by key through setValueInstance, and readFromMap applies a whole Map the same way.
 * writeToMap and createInstance rebuild a LinkedHashMap in stored entry order. isAllowCustomKeys
 * decides whether a key must name a template or may be any key matched to a template by the
 * value's type. The VSE carrier methods store each entry's value in carrier metadata under the
 * entry's key pushed as a prefix. Overloads without a context use the root asset context.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Map used with test specification payloads
 */
public abstract class SpecPayloadMap<S extends SpecPayloadMap<S,T>,T extends SpecPayloadMap.TemplateEntry<T>> extends SpecMap<S, SpecPayload<Object>, Payload<?>,T> implements Payload<Map<String, ?>>, PortablePayload<Map<String, ?>> {
	private static final Log					logger	= LogFactory.getLog(SpecPayloadMap.class);

	/**
	 * Returned by getType and used as the wanted type when a non-map value is converted.
	 */
	public static final String					TYPE	= "java.util.Map";

    protected SpecPayloadMap(@NonNls String tag, String name, String description, String category) {
		super(tag, name, description, category);
	}

    protected SpecPayloadMap(SpecPayloadMap<S,T> template) {
		super(template);
	}

	/**
	 * Unlike the list version, there is no null check. The only caller in this class passes a
	 * payload it has already checked for null.
	 */
	@Override
	boolean specMatchesValue(SpecPayload<Object> spec, Payload<?> value) {
		return spec.getTypeSet().contains(value.getType());
	}

    /**
     * Any exception becomes null, which cannot be told apart from a missing key or a null value.
     */
    public Object getValueInstance(String key) {
        try {
            return getValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(), key);
        } catch (Exception e) {
            return null;
        }
    }

    public Object getValueInstance(AssetContext context, String key) throws LisaException {
		// A key with no entry yields null rather than an error.
		SpecPayload spec = (SpecPayload) getSpecParameter(key, null, false);
		if (spec == null) return null;
		return spec.getValueInstance(context);
	}

    /**
     * On failure this logs and returns null, whereas the context overload returns an empty map
     * when there are no entries.
     */
    public Map<String, ?> getValueInstance() {
        try {
            return getValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext());
        } catch (LisaException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

	public Map<String, ?> getValueInstance(AssetContext context) throws LisaException {
		// A null mapList means no entry has been stored, so an empty immutable map is returned.
		if (mapList == null) {
            return Collections.emptyMap();
        }
        Map<String,Object> map = new LinkedHashMap<>();
		writeToMap(context, map);
		return map;
	}

    public Object removeValueInstance(String key) {
        try {
            return removeValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(), key);
        } catch (LisaException e) {
            return null;
        }
    }

    /**
     * Removes the entry first and then builds an instance from the removed payload. A missing key
     * returns null.
     */
    public Object removeValueInstance(AssetContext context, String key) throws LisaException {
        Payload<?> payload = (Payload<?>) removeValue(key);
        return (payload == null) ? null : payload.createInstance(context, null);
    }

    public void setValueInstance(Object value) {
        try {
            setValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(), value);
        } catch (LisaException e) {
            logger.error("Error setting value for field " + getName() + " to " + value + ": " + e.getMessage(), e);
        }
    }

    public void setValueInstance(AssetContext context, Object value) throws LisaException {
		setValueInstance(context, value, DEFAULT_CALLBACK);
	}

	// use convertible callback to convert any assets in value to payloads
	public void setValueInstance(AssetContext context, Object value, Convertible.ConvertibleCallback callback) throws LisaException {
        // A non-map value is converted by createPayloadToSpec and cast without a check.
        // readFromMap does not clear existing entries, so keys are set one at a time on top of
        // what is already stored.
        Map<String, Object> valueMap;
        if (value instanceof Map) {
            valueMap = (Map<String, Object>) value;
        } else {
            valueMap = (Map<String, Object>) AssetUtils.createPayloadToSpec(context, value, Collections.singleton(TYPE), null, callback);
        }
        readFromMap(context, valueMap);
	}

    /**
     * The template key defaults to the map key itself, which is how keys are named when custom
     * keys are off.
     */
    public void setValueInstance(String key, Object value) {
        setValueInstance(key, key, value);
    }

    /**
     * Every exception is dropped silently, so a rejected key leaves no trace.
     */
    public void setValueInstance(String key, String templateKey, Object value) {
        try {
            setValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(), key, templateKey, value);
        } catch (Exception e) {
            // ignored
        }
    }

    public void setValueInstance(AssetContext context, String key, Object value) throws LisaException {
        setValueInstance(context, key, key, value);
    }

	/**
	 * Finds a template the same way the list class does. First it tries the template for this key.
	 * Only when custom keys are allowed does it then try matching by payload type, and then trial
	 * conversion by each template. Without custom keys, a key that has no template reaches the
	 * final throw.
	 */
	public void setValueInstance(AssetContext context, String key, String templateKey, Object value) throws LisaException {
        T templateEntry = getTemplate(key, templateKey);

        SpecPayload<Object> specPayload = null;
		if (templateEntry != null) {
			specPayload = templateEntry.getTemplateParameter().cloneMetaData();
			specPayload.setValueInstance(context, value);
		}

		if (specPayload == null && value != null && isAllowCustomKeys()) {
			Payload<?> payload;
			// A String is wrapped directly in a StringPayload instead of going through the
			// registry. For example, key "port" with value "8080" is matched against each
			// template's type set using the StringPayload's type.
			if (value instanceof String) {
				payload = new StringPayload((String)value);
			} else {
				payload = context.getPayloadClassRegistry().readPayloadFromObject(context, value);
			}
            if (payload != null) {
                // The loop has no break, so the last matching template wins. cloneTemplate(key)
                // gives that template an entry under the caller's map key.
                for (Map.Entry<String, T> entry : getTemplates().entrySet()) {
                    if (specMatchesValue(entry.getValue().getTemplateParameter(), payload)) {
                        templateEntry = entry.getValue();
                        templateEntry = templateEntry.cloneTemplate(key);
                        specPayload = templateEntry.getTemplateParameter().cloneMetaData();
                        specPayload.setValue(payload);
                    }
                }
            }
		}
		if(specPayload == null && isAllowCustomKeys()) {
			// Each template's metadata clone tries to convert the raw value. The first one that
			// does not throw is kept, re-keyed to the map key, and the loop stops.
			for(Map.Entry<String, T> entry : getTemplates().entrySet()) {
				templateEntry = entry.getValue();
				SpecPayload<Object> template = templateEntry.getTemplateParameter();
				SpecPayload<Object> testSpec = template.cloneMetaData();
				try {
					testSpec.setValueInstance(context, value);
				} catch(LisaException e) {
					continue;
				}
				templateEntry = templateEntry.cloneTemplate(key);
				// The value accepted by testSpec is what gets stored.
				specPayload = testSpec;
				break;
			}
		}

		if (specPayload == null) {
			throw new LisaException("Invalid key for map " + getName() + ": " + key, null);
		}

        setValue(templateEntry, specPayload);
    }

	/**
	 * Applies only when keys are fixed. Each template with a default field value gets that value
	 * stored under its template-map key, and templates without a default are skipped.
	 */
	public void setDefaults(AssetContext context) throws LisaException {
		if(isAllowCustomKeys()) return;
		for(Map.Entry<String, T> entry : getTemplates().entrySet()) {
			T templateEntry = entry.getValue();
			SpecPayload<Object> specParam = templateEntry.getTemplateParameter();
            FieldValueSpec<?> defaultFieldValue = specParam.getDefaultFieldValue();
            if(defaultFieldValue != null) {
				setValueInstance(context, entry.getKey(), defaultFieldValue.getValue());
			}
		}
	}

    public Map<String, Object> writeToMap(Map<String, Object> map) throws LisaException {
        return writeToMap(DefaultAssetContextFactory.getInstance().getRootAssetContext(), map);
    }

    /**
     * Writes into the caller's map with put, so keys already there are overwritten and the same
     * map is returned. An entry whose spec is null contributes a null value.
     */
    public Map<String, Object> writeToMap(AssetContext context, Map<String, Object> map) throws LisaException {
        if(mapList == null) return map;

        for (KeyValuePair<T, SpecPayload<Object>> entry : mapList) {
			String key = entry.getKey().getMapKey();
			Object value = null;
			SpecPayload<?> specPayload = entry.getValue();
			if(specPayload != null) {
				value = specPayload.getValueInstance(context);
			}
			map.put(key, value);
        }

		return map;
    }

    /**
     * Keys are applied in the map's iteration order. The first key that fails throws and leaves
     * the keys before it stored.
     */
    public void readFromMap(AssetContext context, Map<String, Object> map) throws LisaException {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            setValueInstance(context, entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Map<String,?> createInstance(AssetContext context, @Nullable ProgressCallback progress) throws LisaException {
        // Entries keep their stored order in the returned LinkedHashMap. The progress callback is
        // not used.
        if (mapList == null) return Collections.emptyMap();

        Map<String,Object> map = new LinkedHashMap<>(mapList.size());
        writeToMap(context, map);
        return map;
    }

	@Override
	public String readFromObject(AssetContext context, Object object) {
		// Returns null on success, or the error message when a key is rejected.
		if (!(object instanceof Map)) {
			return "Object is not a Map";
		}

		try {
			readFromMap(context, (Map<String,Object>) object);
			return null;
		} catch (LisaException e) {
			if(logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			return e.getMessage();
		}
    }

	@Override
    public Payload<Map<String,?>> deepClone() {
		// Clones the template metadata, then copies the current entries into the clone.
		S clone = super.cloneMetaData();
		copyValueTo(clone);
		return clone;
	}

	@Override
	public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
		// Visiting is handed to SpecMap.visit.
		super.visit(context, visitor);
    }

    // Payload implementation
	@Override
    public String getType() {
        return TYPE;
    }

	// PortablePayload implementation
	@Override
	public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
		// With custom keys, each entry is written under its own key plus a "<key>.template" naming
		// its template. With fixed keys, only the template key is used as the prefix, because
		// reading finds fixed entries by template key. Values are written with the same
		// portable-first order as in the list class.
		if(mapList == null) return;
        for (KeyValuePair<T, SpecPayload<Object>> pair : mapList) {
			// Each entry is written under its entry key as prefix when keys are custom, else under
			// its template key, for example "<key>" and "<key>.template".
			String key = AssetUtils.pushVseMetaDataPrefix(isAllowCustomKeys() ? pair.getKey().getKey() : pair.getKey().getTemplateKey());
			try {
				SpecPayload<Object> spec = pair.getValue();
				if(spec instanceof PortablePayload) {
					((PortablePayload<Object>) spec).writeToVseCarrier(context, carrier, config);
				} else {
					Payload<?> payload = spec.getValue();
					if(payload instanceof PortablePayload) {
						((PortablePayload<Object>) payload).writeToVseCarrier(context, carrier, config);
					} else {
						Object value = spec.getValueInstance(context);
						if(value != null) {
							carrier.getMetaData().setParameterValue(key,value.toString());
						}
					}
				}
				if(isAllowCustomKeys() && templates.size() > 0) {
					carrier.getMetaData().setParameterValue(key + ".template", pair.getKey().getTemplateKey());
				}
			} finally {
				// Popping in finally keeps the prefix stack balanced if a write throws.
				AssetUtils.popVseMetaDataPrefix();
			}
        }
	}

	@Override
	public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
		// The map is cleared first. Entry keys are collected under the current prefix followed by
		// ".".
		clear();
		String prefix = AssetUtils.getVseMetaDataPrefix() + ".";
		ParameterList md = carrier.getMetaData();
		// With fixed keys, each template is read back under its template key.
		if(!isAllowCustomKeys()) {
			for(T template : templates.values()) {
				String key = template.getTemplateKey();
				readVseParam(context, carrier, testExec, key, template);
			}
		} else if(templates.size() == 1) {
			T template = templates.values().iterator().next();
			Set<String> keys = getKeys(md, prefix);
			for(String key : keys) {
				readVseParam(context, carrier, testExec, key, template);
			}
		} else {
			// With several templates, keys that lack a ".template" entry, or that name an unknown
			// template, are skipped.
			Set<String> keys = getKeys(md, prefix);
			for(String key : keys) {
				String templateKey = md.get(prefix + key + ".template");
				if(templateKey == null) {
					continue;
				}
				T template = templates.get(templateKey);
				if(template == null) {
					continue;
				}
				readVseParam(context, carrier, testExec, key, template);
			}
		}
		// Returns true only if at least one entry was stored.
		return mapList != null && !mapList.isEmpty();
	}

	/**
	 * When the template parameter is portable, its clone reads itself and is stored under the
	 * template re-keyed to mapKey if custom keys are allowed. Otherwise the template's payload may
	 * read a portable value, and a plain metadata string under the key is still converted through
	 * setValueInstance afterwards. A failure in either path is only logged at debug level.
	 */
	private void readVseParam(AssetContext context, IBodyCarrier carrier, TestExec testExec, String mapKey, T template) {
		String key = AssetUtils.pushVseMetaDataPrefix(mapKey);
		try {
			if(template.getTemplateParameter() instanceof PortablePayload) {
				SpecPayload<Object> param = template.getTemplateParameter().cloneMetaData();
				if(((PortablePayload<Object>) param).readFromVseCarrier(context, carrier, testExec)) {
					setValue(isAllowCustomKeys() ? template.cloneTemplate(mapKey) : template, param);
				} else {
					if(logger.isDebugEnabled()) {
						logger.debug("Error reading metadata property " + key);
					}
				}
			} else {
				Payload<?> payload = template.getTemplateParameter().getOrPopulateValue(context, false);
				if(payload instanceof PortablePayload) {
					if(((PortablePayload<Object>) payload).readFromVseCarrier(context, carrier, testExec)) {
						setValue(mapKey, payload);
					}
				}

				String value = carrier.getMetaData().get(key);
				if(value != null) {
					try {
						setValueInstance(context, mapKey, value);
					} catch(LisaException e) {
						if(logger.isDebugEnabled()) {
							logger.debug("Error reading metadata property " + key + "=" + value + ": " + e.getMessage(), e);
						}
					}
				}
			}
		} finally {
			AssetUtils.popVseMetaDataPrefix();
		}
	}

	/**
	 * Collects the distinct first key segment after the prefix, in first-seen order. For example,
	 * with prefix "p." the keys "p.host", "p.host.template" and "p.port" give {"host", "port"}. A
	 * remainder that starts with "." is kept whole, because only a dot after its first character
	 * counts. When nothing matches, an immutable empty set is returned.
	 */
	private static Set<String> getKeys(ParameterList pm, String prefix) {
		Set<String> set = null;
		for(Enumeration<Parameter> terms = pm.terms(); terms.hasMoreElements();) {
			Parameter term = terms.nextElement();
			String key = term.getKey();
			if(key.startsWith(prefix)) {
				key = key.substring(prefix.length());
				int dotIndex = key.indexOf(".");
				if(dotIndex > 0) {
					key = key.substring(0, dotIndex);
				}
				if(set == null) {
					set = new LinkedHashSet<String>();
				}
				set.add(key);
			}
		}

		return set == null ? Collections.EMPTY_SET : set;
	}

	/**
	 * Transfer through test nodes is not supported: writing throws, and reading reports that
	 * nothing was read.
	 */
	@Override
	public void writeToTestNode(AssetContext context, String prefix, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
		throw new LisaException("Unsupported", null);
	}

	@Override
	public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
		return false;
	}


    /**
     * Casts the template parameter to SpecPayload<Object> so that all entries share one parameter
     * type. The three-argument form also sets the entry's key and template key.
     */
    public static class TemplateEntry<T extends TemplateEntry<T>> extends SpecMap.TemplateEntry<SpecPayload<Object>,Payload<?>,T> {

        public TemplateEntry(SpecPayload<?> templateParameter) {
            super((SpecPayload<Object>) templateParameter);
        }

        public TemplateEntry(String key, String templateKey, SpecPayload<?> templateParameter) {
            super(key, templateKey, (SpecPayload<Object>) templateParameter);
        }
    }
}
