/*
 * Keeps an ordered list of values, each stored as a spec payload tied to a template key, and turns
 * it back into a plain List on demand. Plain objects come in through setValueInstance, which
 * replaces the whole list, or addValueInstance, which appends one entry after finding a template
 * that accepts it. The context's payload class registry turns each object into a payload.
 * createInstance rebuilds the List from the stored payloads. The VSE carrier methods store entries
 * in carrier metadata under numbered prefixes starting at 1. Overloads without a context use the
 * root asset context and log failures instead of throwing.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * List used with test specification payloads
 */
public class SpecPayloadList<T> extends SpecList<SpecPayloadList<T>, SpecPayload<T>, Payload<? extends T>> implements Payload<List<T>>, PortablePayload<List<T>> {
	private static final Log					logger	= LogFactory.getLog(SpecPayloadList.class);

	/**
	 * Reported by getType and passed to createPayloadToSpec as the only wanted type when a
	 * non-list value has to be converted.
	 */
	public static final String					TYPE	= "java.util.List";

    public SpecPayloadList(@NonNls String tag, String name, String description, String category) {
		super(tag, name, description, category);
	}

    protected SpecPayloadList(SpecPayloadList<T> template) {
		super(template);
	}

	/**
	 * A template matches when its type set contains the payload's type string, for example a
	 * template listing "java.lang.String" takes a payload whose getType returns that string.
	 */
	@Override
	boolean specMatchesValue(SpecPayload<T> spec, Payload<? extends T> value) {
		// A null payload, as setValueInstance stores for a null element, is taken by any template.
		return value == null || spec.getTypeSet().contains(value.getType());
	}

	/**
	 * The unchecked cast lets a template for a subtype of T register under its own tag alongside
	 * templates for T.
	 */
	public void addTemplate(SpecPayload<? extends T> template) {
		super.addTemplate(template.getTag(), (SpecPayload<T>) template);
	}

    /**
     * A LisaException is logged, not thrown. The stored list stays as it was, because the
     * three-argument overload calls setValue only after every element has been read.
     */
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
        // A value that is not a List is converted to one by AssetUtils.createPayloadToSpec, asking
        // for TYPE only. The result is cast without a check.
        List<T> valueList;
        if (value instanceof List) {
            valueList = (List<T>) value;
        } else {
            valueList = (List<T>) AssetUtils.createPayloadToSpec(context, value, Collections.singleton(TYPE), null, callback);
        }

        ArrayList<Payload<? extends T>> payloadList = new ArrayList<>(valueList.size());
        // A null element is kept as a null payload so that positions are preserved. Any non-null
        // element the registry cannot read aborts the whole call before anything is stored.
        for (T t : valueList) {
            if (t == null) {
                payloadList.add(null);
            } else {
                Payload<? extends T> payload = (Payload<? extends T>) context.getPayloadClassRegistry().readPayloadFromObject(context, t);
                if (payload == null) {
                    throw new LisaException("Unable to read object " + t, null);
                }

                payloadList.add(payload);
            }
        }

		// Replaces the entire contents in one step, not entry by entry.
		super.setValue(payloadList);
	}

    public void addValueInstance(Object value) {
        addValueInstance((String) null, value);
    }

    public void addValueInstance(String templateKey, Object value) {
        try {
            addValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(), templateKey, value);
        } catch (LisaException e) {
            logger.error("Error adding value to field " + getName() + ", " + value + ": " + e.getMessage(), e);
        }
    }

    public void addValueInstance(AssetContext context, Object value) throws LisaException {
        addValueInstance(context, null, value);
    }

	/**
	 * Tries three ways to find a template, in order. The first is the named template. The second
	 * matches the registry's payload type against every template. The third lets each template
	 * convert the raw value itself. If all three fail, it throws. An exception from the named
	 * template's setValueInstance propagates and skips the other two.
	 */
	public void addValueInstance(AssetContext context, String templateKey, Object value) throws LisaException {
		SpecPayload<T> specPayload = getTemplate(templateKey);
		if (specPayload != null) {
			// getTemplate hands back a clone of the named template, and the clone receives the value.
			specPayload.setValueInstance(context, value);
		}

		// The value is read into a payload once and every template is scanned. The loop has no
		// break, so when several templates accept the type, the last one in iteration order wins.
		// For example, if templates "a" and "b" both list the type, "b" is chosen.
		if (specPayload == null && value != null) {
			Payload<? extends T> payload = (Payload<? extends T>) context.getPayloadClassRegistry().readPayloadFromObject(context, value);
            if (payload != null) {
                for (Map.Entry<String, SpecPayload<T>> entry : getTemplates().entrySet()) {
                    SpecPayload<T> template = entry.getValue();
                    if (specMatchesValue(template, payload)) {
                        specPayload = template.cloneMetaData();
                        specPayload.setValue(payload);
                        templateKey = entry.getKey();
                    }
                }
            }
		}
		// This is the last resort, and a null value with no named template also ends up here. Each
		// template gets a fresh metadata clone. The first clone whose setValueInstance does not
		// throw is kept, and the loop stops there.
		if (specPayload == null) {
			for (Map.Entry<String, SpecPayload<T>> entry : getTemplates().entrySet()) {
				SpecPayload<T> template = entry.getValue();
				SpecPayload<T> testSpec = template.cloneMetaData();

				try {
					testSpec.setValueInstance(context, value);
				} catch (LisaException e) {
					continue;
				}

				specPayload = testSpec;
				templateKey = entry.getKey();
				break;
			}
		}

		if (specPayload == null) {
			throw new LisaException("Invalid value for list " + getName() + ": " + value, null);
		}

		// templateKey is either the caller's key or, after matching, the key of the template that
		// accepted the value.
		addValue(templateKey, specPayload);
	}

    /**
     * On failure the error is logged and an empty list is returned instead of throwing.
     */
    public List<T> getValueInstance() {
        try {
            return getValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext());
        } catch (LisaException e) {
            logger.error("Error getting value for field " + getName() + ": " + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    public List<T> getValueInstance(AssetContext context) throws LisaException {
        return createInstance(context, null);
    }

    @Override
    public List<T> createInstance(AssetContext context, @Nullable ProgressCallback progress) throws LisaException {
        List<Payload<? extends T>> value = getValue();
        // An empty list short-circuits to Collections.emptyList(), which cannot be modified.
        if (value.isEmpty()) return Collections.emptyList();

        List<T> list = new ArrayList<>(value.size());
        // Progress is wrapped as a counter over the element count, and each element gets the next
        // step. Null payloads produce null elements in the result.
        progress = ProgressUtils.wrapCounter(progress, value.size());
        for (Payload<? extends T> payload : value) {
        	list.add(payload == null ? null : payload.createInstance(context, ProgressUtils.nextCounter(progress)));
        }

        return list;
    }

    @Override
    public String readFromObject(AssetContext context, Object object) {
        // Returns null on success, or an error message, so callers can tell whether the object was
        // accepted.
        if (!(object instanceof List)) {
            return "Object is not a list";
        }

        try {
            setValueInstance(context, (List) object);
            return null;
        } catch (LisaException e) {
            return e.getMessage();
        }
    }

	// PortablePayload implementation
	@Override
	public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
		// Each entry is written under its 1-based position pushed as the metadata prefix, so the
		// third entry is written under the key for "3". The order of preference is: the spec
		// itself if it is portable, then its payload if that is portable, then the instance's
		// toString stored directly under the key.
		if (isEmpty()) return;
		int count = 0;
        for (ListEntry<SpecPayload<T>> entry : list) {
            count++;
			String key = AssetUtils.pushVseMetaDataPrefix(Integer.valueOf(count).toString());
			try {
				SpecPayload<T> spec = entry.getValue();
				if (spec instanceof PortablePayload) {
					((PortablePayload<T>) spec).writeToVseCarrier(context, carrier, config);
				} else {
					Payload<?> payload = spec.getValue();
					if (payload instanceof PortablePayload) {
						((PortablePayload<Object>) payload).writeToVseCarrier(context, carrier, config);
					} else {
						Object value = spec.getValueInstance(context);
						if (value != null) {
							carrier.getMetaData().setParameterValue(key,value.toString());
						}
					}
				}
				// The template key is written whenever any template exists. On reading, it is
				// consulted only when more than one template is registered.
				if (templates.size() > 0) {
					carrier.getMetaData().setParameterValue(key + ".template", entry.getTemplateKey());
				}
			} finally {
				// Popping in finally keeps the prefix stack balanced even when a write throws.
				AssetUtils.popVseMetaDataPrefix();
			}
        }
	}

	@Override
	public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
		// The list is cleared first, so a failed read leaves it empty. With exactly one template,
		// every index uses it and the ".template" keys are ignored.
		clear();
		ParameterList md = carrier.getMetaData();
		SpecPayload<T> singleTemplate = (templates.size() == 1) ? templates.values().iterator().next() : null;
		String singleTemplateKey = (templates.size() == 1) ? templates.keySet().iterator().next() : null;
		// Indexes are read from 1 upward until a template lookup fails, a portable read returns
		// false, or no plain value exists. A gap in the numbering therefore ends reading. A value
		// whose conversion throws is logged and skipped, and reading goes on to the next index.
		for(int count = 1;;++count) {
			String key = AssetUtils.pushVseMetaDataPrefix(Integer.valueOf(count).toString());
			try {
				String templateKey;
				SpecPayload<T> spec;
				if(singleTemplate != null) {
					spec = singleTemplate;
					templateKey = singleTemplateKey;
				} else {
					templateKey = md.get(key + ".template");
					spec = templates.get(templateKey);
					if(spec == null) {
						break;
					}
				}

				spec = spec.cloneMetaData();
				if(spec instanceof PortablePayload) {
					SpecPayload<T> param = spec.cloneMetaData();
					if(((PortablePayload<T>) param).readFromVseCarrier(context, carrier, testExec)) {
						addValue(templateKey, param);
					} else {
						break;
					}
				} else {
                    // The template's payload is deep-cloned before it reads from the carrier, so
                    // the clone, not the template's own payload, receives the data. The continue
                    // after a successful read skips the plain string path, and finally still pops
                    // the prefix.
                    Payload<? extends T> payload = spec.getOrPopulateValue(context, false);
                    if (payload instanceof PortablePayload) {
                        payload = payload.deepClone();
                        if (((PortablePayload<T>) payload).readFromVseCarrier(context, carrier, testExec)) {
                            spec.setValue(payload);
                            addValue(templateKey, spec);
                            continue;
                        }
					}

					// The plain metadata string goes through addValueInstance, so it gets the same
					// template search as any added value.
					String value = carrier.getMetaData().get(key);
					if(value != null) {
						try {
							addValueInstance(context, templateKey, value);
						} catch(LisaException e) {
							if(logger.isDebugEnabled()) {
								logger.debug("Error reading metadata property " + key + "=" + value + ": " + e.getMessage(), e);
							}
						}
					} else {
						// no further entries in the metadata
						break;
					}
				}
			} finally {
				AssetUtils.popVseMetaDataPrefix();
			}
		}
		// Returns true only if at least one entry was read.
		return !isEmpty();
	}

	/**
	 * Transfer through test nodes is not supported here: writing throws, and reading reports that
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

	@Override
	public Payload<List<T>> deepClone() {
		// Copies the template metadata first, then the current entries into the clone.
		@SuppressWarnings("unchecked")
		SpecPayloadList<T> clone = super.cloneMetaData();
		copyValueTo(clone);
		return clone;
	}

	@Override
	public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
        // Visits the payload of each entry. Entries holding a null payload are skipped.
        for (ListEntry<SpecPayload<T>> entry : list) {
            Payload<? extends T> payload = entry.getValue().getValue();
            if (payload != null) {
				visitor.visit(context, payload);
			}
		}
	}

    // Payload implementation
	@Override
	public String getType() {
		return TYPE;
	}
}
