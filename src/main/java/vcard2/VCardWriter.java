/*
 * Serializes VCard objects as text through a vobject RawWriter. writeVCard wraps the properties in
 * BEGIN and END and asks the scribe found in scribeIndex for each property's value. It drops a
 * property whose scribe throws SkipPropertyException, and adjusts the parameters before each
 * property line is written. A scribe that throws NestedVCardException hands over an embedded card:
 * for vCard 2.1 it is written inline, and otherwise a second VCardWriter renders it into a string
 * that becomes the property value. The version is kept both here and in the raw writer, so changes
 * must go through setVersion.
 */
package vcard2;

import ezvcard.VCard;
import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.parameter.VCardParameters;
import ezvcard.property.Address;
import ezvcard.property.BinaryProperty;
import ezvcard.property.VCardProperty;

import java.io.Flushable;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import scribe.PropertyScribe;

import util.IoUtils;

import vcard.PropertyMap;

import vcardio.NestedVCardException;
import vcardio.SkipPropertyException;

public class VCardWriter extends vcardio.BaseVCardWriter implements Flushable {

    private final vobject.RawWriter writer;
    private VCardVersion version;

	private VCardDialect dialect;
	/**
	 * Null means use the version default, which is resolved anew in each writeVCard call.
	 */
	private Boolean groupingEnabled;
	/**
	 * Saves the inherited nested flag while a 2.1 embedded card is written inline, so the outer
	 * value can be restored afterwards.
	 */
	private final List<Boolean> booleanStack = new ArrayList<>();

	public VCardWriter(Writer writer, VCardVersion version) {
        this.writer = new vobject.RawWriter(writer, version.a());
        this.version = version;
	}

	@Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    public void setVersion(VCardVersion version) {
        writer.setVersion(version.a());
        this.version = version;
    }


	@Override
    protected void writeVCard(VCard vcard, List<VCardProperty> properties) throws IOException {
        VCardVersion version = getVersion();
        VCardDialect dialect = getDialect();

        Boolean groupingEnabled = this.groupingEnabled;
        // Example: unset grouping with V3_0 gives false, and with V4_0 gives true.
        if (groupingEnabled == null) {
            groupingEnabled = Boolean.valueOf(version == VCardVersion.V4_0);
        }

        // Built once per card and passed to every scribe.writeValue call.
        WriterSettings settings = new WriterSettings(version, dialect, groupingEnabled);

        writer.writeBegin("VCARD");
        writer.writeVersion(version.c());
        for (VCardProperty property : properties) {
            VCard subTypes = null;
            String valueStr = null;
            PropertyScribe scribe = scribeIndex.find(property);
            try {
                valueStr = scribe.writeValue(property, settings);
            } catch (SkipPropertyException e) {
                continue; //don't marshal this property at all
            } catch (NestedVCardException e) {
                // valueStr stays null on this path; the embedded card takes the place of the
                // value.
                subTypes = e.getCard();
            }
            VCardParameters parameters = scribe.prepareParameters(property, version, vcard);
            if (subTypes != null) {
                writeNestedVCard(subTypes, property, scribe, parameters, valueStr);
            } else {
                // Parameters are adjusted before the line is written, and the Outlook binary flush
                // comes after the write because it flushes what was just written.
                fixDataType(property, scribe, parameters);
                convertAddressLabel(property, parameters);
                clearUnsupportedEncoding(property, parameters);
                writer.writeProperty(property.getGroup(), scribe.getPropertyName(), new PropertyMap(parameters.e()), valueStr);
                flushOutlookBinary(property);
            }
        }

        writer.writeEnd("VCARD");
    }

    private void convertAddressLabel(VCardProperty property, VCardParameters parameters) {
        if (!(property instanceof Address)) {
            return;
        }

        // Only Address properties with a non-null parameters.v() value change: that value has its
        // newlines escaped and is stored back through W.
        String label = parameters.v();
        if (label == null) {
            return;
        }

        label = vcard.NewlineEscaper.escapeNewlines(label);
        parameters.W(label);
    }

    private void clearUnsupportedEncoding(VCardProperty property, VCardParameters parameters) {
        // For any version but 2.1, when r() equals a_2.c, both T and R are cleared to null.
        if (version == VCardVersion.V2_1) {
            return;
        }
        if (parameters.r() == ezvcard.parameter.a_2.c) {
            parameters.T(null);
            parameters.R(null);
        }
    }

    private void fixDataType(VCardProperty property, PropertyScribe scribe, VCardParameters parameters) {
        // A data type parameter is set only when the scribe reports a type that is neither the
        // version default nor a convertible pair; for example, default k with type h adds nothing.
        VCardDataType dataType = scribe.getDataType(property, version);
        if (dataType == null) {
            return;
        }

        VCardDataType default_ = scribe.getDefaultDataType(version);
        if (dataType == default_) {
            return;
        }

        if (isConvertibleDataType(default_, dataType)) {
            return;
        }
        parameters.e0(dataType);
    }

    private void writeNestedVCard(VCard subTypes, VCardProperty property, PropertyScribe scribe, VCardParameters parameters, String valueStr) throws IOException {
        if (version == VCardVersion.V2_1) {
            // Version 2.1: the property line is written first. The embedded card then follows
            // inline through writeCard, with nested forced to false and its earlier value popped
            // back from booleanStack afterwards.
            writer.writeProperty(property.getGroup(), scribe.getPropertyName(), new PropertyMap(parameters.e()), valueStr);
            booleanStack.add(nested);
            nested = false;
            writeCard(subTypes);
            List<Boolean> list = booleanStack;
            boolean wasNested = list.remove(list.size() - 1).booleanValue();
            nested = wasNested;
            return;
        }
        StringWriter stringWriter = new StringWriter();
        // Other versions: a separate writer renders the card into a string. It gets the same
        // version, folding, grouping, scribe index, dialect and settings, plus a null binary
        // encoder, and the finally block always closes it.
        VCardWriter subWriter = new VCardWriter(stringWriter, version);
        subWriter.getWriter().getBinaryWriter().setEncoder(null);
        subWriter.setNested(false);
        subWriter.setFoldingEnabled(isFoldingEnabled());
        subWriter.setGroupingEnabled(groupingEnabled);
        subWriter.setScribeIndex(scribeIndex);
        subWriter.setDialect(dialect);
        subWriter.setSettings(settings);
        try {
            subWriter.writeCard(subTypes);
        } catch (IOException e) {
        } finally {
            IoUtils.closeQuietly(subWriter);
        }
        // The rendered card is encoded by ValueEncoder and written as this property's value.
        String value = vobject.ValueEncoder.encode(stringWriter.toString());
        writer.writeProperty(property.getGroup(), scribe.getPropertyName(), new PropertyMap(parameters.e()), value);
    }

    private boolean isConvertibleDataType(VCardDataType original, VCardDataType newType) {
        // True only for original k with new type h, j or i.
        return original == VCardDataType.k && (newType == VCardDataType.h || newType == VCardDataType.j || newType == VCardDataType.i);
    }

    /**
	 * For the {@link VCardDialect#OUTLOOK} dialect (except vCard 4.0), flushes
	 * the binary writer after a binary property that has data.
	 *
	 * @param property the property that has just been written
	 */
	private void flushOutlookBinary(VCardProperty property) throws IOException {
        if (dialect != VCardDialect.OUTLOOK) {
            return;
        }
        if (getVersion() == VCardVersion.V4_0) {
            return;
        }
        if (!(property instanceof BinaryProperty)) {
            return;
        }
        BinaryProperty binaryProp = (BinaryProperty) property;
        if (binaryProp.getData() == null) {
            return;
        }
        writer.getBinaryWriter().flush();
    }

	/**
	 * Gets the underlying writer.
	 * 
	 * @return the underlying writer
	 */
	public vobject.RawWriter getWriter() {
		return writer;
	}

    /**
     * Folding lives in the raw writer; nested sub-writers copy it from here.
     */
    public boolean isFoldingEnabled() {
        return writer.isFoldingEnabled();
    }

    public void setFoldingEnabled(boolean enabled) {
        writer.setFoldingEnabled(enabled);
    }

	/**
	 * Enables/disables the grouping of vCard properties.
	 * If null, grouping is enabled only for vCard 4.0.
	 *
	 * @param enable true to enable, false to disable, null for the default
	 */
	public void setGroupingEnabled(Boolean enable) {
		groupingEnabled = enable;
	}

	/**
	 * Sets the dialect that is going to be used.
	 * 
	 * @param dialect the dialect
	 */
	public void setDialect(VCardDialect dialect) {
		this.dialect = dialect;
	}

	/**
	 * Gets the dialect that is being used.
	 * @return the dialect, or null if none is set
	 */
	public VCardDialect getDialect() {
		return dialect;
	}

    @Override
    public VCardVersion getVersion() {
        return version;
    }
}
