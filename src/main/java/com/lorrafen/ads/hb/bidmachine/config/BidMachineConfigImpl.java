/*
 * Value object holding one enabled flag, built through the nested Builder. equals and hashCode use
 * only that flag, which lets BidMachineBidder.updateConfig ignore a config that changes nothing.
 */
package com.lorrafen.ads.hb.bidmachine.config;

import androidx.core.util.ObjectsCompat;

class BidMachineConfigImpl implements BidMachineConfig {

    private boolean enabled = false;

    private BidMachineConfigImpl() {
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BidMachineConfigImpl that = (BidMachineConfigImpl) o;

        return enabled == that.enabled;
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(enabled);
    }

    @Override
    public String toString() {
        return "BidMachineConfigImpl{" +
                "enabled=" + enabled +
                '}';
    }

    static class Builder {
        private BidMachineConfigImpl config = new BidMachineConfigImpl();

        Builder() {
        }

        Builder setEnabled(final boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        /**
         * Returns the builder's single instance without copying, so a later setEnabled call also
         * changes a config that has already been built.
         */
        public BidMachineConfigImpl build() {
            return config;
        }
    }
}
