/*
 * Stand-in for the BidMachine MoPub adapter configuration
 * (com.mopub.mobileads.BidMachineAdapterConfiguration of io.bidmachine:ads.adapters.mopub), which
 * no registry here serves. Only its class name is used, to list the network in MoPub's start-up.
 */
package com.mopub.mobileads;

public class BidMachineAdapterConfiguration {
}
