/*
 * Describes one lesson as Gson reads it from JSON: an id, a sort key, a sequencer size and a list
 * of pad hits under each string key. Value equality, hashing and the text form all cover the same
 * five fields, so a lesson used as a map or set key must not change while it is stored.
 */
package com.belveren.drum.pad.machine.beat.storage.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class BeatSchoolDTO implements Serializable {
	private static final long serialVersionUID = 6020988813006059912L;
	
	@Expose
    @SerializedName("id")
    private int id;
    
    @Expose
    @SerializedName("orderBy")
    private int orderBy;
    
    @Expose
    @SerializedName("sequencerSize")
    private float sequencerSize;
    
    @Expose
    @SerializedName("pads")
    private HashMap<String, List<PadDTO>> pads;
    
    @Expose
    @SerializedName("name")
    private String name;

    public String getName() {
    	return name;
    }
    
    public void setName(String name) {
    	this.name = name;
    }
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(int orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * Truncates the stored float toward zero, so 16.9 from JSON is reported as 16; the exact float
     * still takes part in equals and hashCode, so two lessons whose getters both return 16 can
     * differ.
     */
    public int getSequencerSize() {
        return (int)sequencerSize;
    }

    public void setSequencerSize(float sequencerSize) {
        this.sequencerSize = sequencerSize;
    }

    public HashMap<String, List<PadDTO>> getPads() {
        return pads;
    }

    public void setPads(HashMap<String, List<PadDTO>> pads) {
        this.pads = pads;
    }

    @Override
    public String toString() {

        return new ToStringBuilder(this)
                .append("name", name)
        		.append("id", id)
                .append("orderBy", orderBy)
                .append("sequencerSize", sequencerSize)
                .append("pads", pads)
                .toString();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
        		.append(id)
                .append(orderBy)
                .append(sequencerSize)
                .append(pads)
                .append(name)
                .toHashCode();
    }

    @Override public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BeatSchoolDTO)) {
            return false;
        }
        BeatSchoolDTO another = (BeatSchoolDTO)obj;
        // Uses the same five fields as hashCode, so equal lessons hash alike; pads compare through
        // HashMap.equals and therefore through PadDTO.equals.
        return new EqualsBuilder()
            .append(id, another.id)
            .append(orderBy, another.orderBy)
            .append(sequencerSize, another.sequencerSize)
            .append(pads, another.pads)
            .append(name, another.name)
            .isEquals();
    }
    
}
