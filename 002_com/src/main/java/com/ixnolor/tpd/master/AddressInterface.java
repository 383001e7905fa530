package com.ixnolor.tpd.master;

/**
 * Address of a trading partner, as returned by {@link TradingPartnerInterface#getAddress()}.
 * The implementations (such as the ABAP partner addresses) carry their own fields.
 */
public interface AddressInterface {
}
