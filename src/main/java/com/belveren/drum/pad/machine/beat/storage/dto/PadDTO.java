/*
 * Records a single pad hit by its start position only; in this class duration is fixed at 0, so
 * the end equals the start, and equality, hashing and the text form depend on start alone.
 */
package com.belveren.drum.pad.machine.beat.storage.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class PadDTO implements Serializable {

    @Expose
    @SerializedName("start")
    private int start;
	
	public PadDTO() {
		
	}
	
	public PadDTO (PadDTO copy) {
		start = copy.start;
	}
	
	/**
	 * The duration argument is accepted and dropped, so new PadDTO(4, 2) ends at 4, not 6.
	 */
	public PadDTO(int start, int duration) {
		this.start = start;
	}

	public int getStart() {
		return start;
	}

    public void setStart(int start) {
        this.start = start;
    }
    
    @Deprecated
    public int getDuration() {
        return 0;
    }

    /**
     * With getDuration returning 0 here, this returns start unchanged.
     */
    public int getEnd() {
        return start + getDuration();
    }

    // Duration is no longer stored; kept for compatibility
    @Deprecated
    public void setDuration(int duration) {
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("start", start)
                .append("duration", getDuration())
                .toString();
    }

    @Override public int hashCode() {
        return new HashCodeBuilder()
                .append(start)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PadDTO)) {
            return false;
        }
        PadDTO another = (PadDTO)obj;
        // In this class the duration term compares 0 with 0, so start alone decides.
        return new EqualsBuilder()
            .append(start, another.start)
            .append(getDuration(), another.getDuration())
            .isEquals();
    }

}
