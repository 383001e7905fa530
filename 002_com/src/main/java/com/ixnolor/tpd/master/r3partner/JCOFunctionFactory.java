/*
 * Builds matching pairs of remote function objects and result handlers for three kinds of partner,
 * each with a single-partner lookup and a search, plus a roles lookup for one partner. Lookup
 * functions receive the partner's ID with no search string and a zero limit, and pair with a
 * GetPartnerHandler that fills the given R3Partner. Search functions receive a search string and a
 * limit, and pair with a GetPartnersHandler that fills an R3PartnerDirectory. Each function's
 * request paths start with an IS_ name, and the matching handler's response table path starts with
 * the corresponding ES_ name.
 */
package com.ixnolor.tpd.master.r3partner;

/**
 * Provides function and handler implementations used to retrieve partner
 * information.
 */
class JCOFunctionFactory
{

  /**
   * For each kind of partner, the lookup and the search call the same function name and differ
   * only in the parameter paths they set.
   */
  private static final String BBP_BIDDER_GET_LIST_IN = "BBP_BIDDER_GET_LIST_IN";
  private static final String BBP_VENDOR_GET_LIST_IN = "BBP_VENDOR_GET_LIST_IN";
  private static final String BBP_BUYER_GET_LIST_IN = "BBP_BUYER_GET_LIST_IN";

  static final JCOAdapter.JCOFunction createGetBidderFunction(R3Partner partner)
  {
    // Only the ID path is set here, while the search variant also sets name and max-hits paths.
    // The last two elements of the ID path are the identifier structure and ID field, the same
    // pair the search handler reads from each row.
    JCOGetPartners function = new JCOGetPartners(partner.getPartnerID().toString(), null, 0);
    function.setFunctionName(BBP_BIDDER_GET_LIST_IN);
    function.setIDParamStruct(new String[]{
              "IS_BIDDERGLREQ", "BODY", "BIDDER_SELECTION",
              "BIDDER_IDENTIFIER", "BIDDER_ID"});
    return function;
  }

  static final JCOAdapter.JCOFunctionHandler createGetBidderHandler(R3Partner partner)
  {
    // A handler's role code is the one each partner it fills receives: "BBP001" here, and "BBP000"
    // and "BBP004" for the other two kinds. The lookup and search handlers of one kind share the
    // same code.
    GetPartnerHandler handler = new GetPartnerHandler("BBP001", partner);
    handler.setParamTableStruct(new String[]{"ES_BIDDERGLRSP", "BODY", "BIDDER_LIST_ITEM"});
    return handler;
  }

  static final JCOAdapter.JCOFunction createGetBiddersFunction(String searchString, int max)
  {
    JCOGetPartners function = new JCOGetPartners(null, searchString, max);
    function.setFunctionName(BBP_BIDDER_GET_LIST_IN);
    function.setIDParamStruct(new String[]{
              "IS_BIDDERGLREQ", "BODY", "BIDDER_SELECTION",
              "BIDDER_IDENTIFIER", "BIDDER_ID"});
    function.setNameParamStruct(new String[]{
              "IS_BIDDERGLREQ", "BODY", "BIDDER_SELECTION",
              "BIDDER_DATA", "COMPANY_NAME1"});
    function.setMaxParamStruct(new String[]{
              "IS_BIDDERGLREQ", "BODY", "MAX_HITS"});
    return function;
  }

  static final JCOAdapter.JCOFunctionHandler createGetBiddersHandler(R3PartnerDirectory directory, int max)
  {
    // Passing the same max here as to createGetBiddersFunction lets the handler mark the directory
    // incomplete when the row count reaches that limit; a max of 0 makes every result count as
    // complete.
    GetPartnersHandler handler = new GetPartnersHandler("BBP001", directory, max);
    handler.setParamTableStruct(new String[]{"ES_BIDDERGLRSP", "BODY", "BIDDER_LIST_ITEM"});
    handler.setPartnerIDParamName(new String[]{"BIDDER_IDENTIFIER", "BIDDER_ID"});
    return handler;
  }

  static final JCOAdapter.JCOFunction createGetVendorFunction(R3Partner partner)
  {
    JCOGetPartners function = new JCOGetPartners(partner.getPartnerID().toString(), null, 0);
    function.setFunctionName(BBP_VENDOR_GET_LIST_IN);
    function.setIDParamStruct(new String[]{
              "IS_VENDORGLREQ", "BODY", "VENDOR_SELECTION",
              "VENDOR_IDENTIFIER", "VENDOR_ID"});
    return function;
  }

  static final JCOAdapter.JCOFunctionHandler createGetVendorHandler(R3Partner partner)
  {
    GetPartnerHandler handler = new GetPartnerHandler("BBP000", partner);
    handler.setParamTableStruct(new String[]{"ES_VENDORGLRSP", "BODY", "VENDOR_LIST_ITEM"});
    return handler;
  }

  static final JCOAdapter.JCOFunction createGetVendorsFunction(String searchString, int max)
  {
    JCOGetPartners function = new JCOGetPartners(null, searchString, max);
    function.setFunctionName(BBP_VENDOR_GET_LIST_IN);
    function.setIDParamStruct(new String[]{
              "IS_VENDORGLREQ", "BODY", "VENDOR_SELECTION",
              "VENDOR_IDENTIFIER", "VENDOR_ID"});
    function.setNameParamStruct(new String[]{
              "IS_VENDORGLREQ", "BODY", "VENDOR_SELECTION",
              "VENDOR_DATA", "COMPANY_NAME1"});
    function.setMaxParamStruct(new String[]{
              "IS_VENDORGLREQ", "BODY", "MAX_HITS"});
    return function;
  }

  static final JCOAdapter.JCOFunctionHandler createGetVendorsHandler(R3PartnerDirectory directory, int max)
  {
    GetPartnersHandler handler = new GetPartnersHandler("BBP000", directory, max);
    handler.setParamTableStruct(new String[]{"ES_VENDORGLRSP", "BODY", "VENDOR_LIST_ITEM"});
    handler.setPartnerIDParamName(new String[]{"VENDOR_IDENTIFIER", "VENDOR_ID"});
    return handler;
  }

  static final JCOAdapter.JCOFunction createGetBuyerFunction(R3Partner partner)
  {
    JCOGetPartners function = new JCOGetPartners(partner.getPartnerID().toString(), null, 0);
    function.setFunctionName(BBP_BUYER_GET_LIST_IN);
    // This kind uses COMPANY_ names for its selection, identifier and list item, where the other
    // two kinds use their own prefix.
    function.setIDParamStruct(new String[]{
              "IS_BUYERGLREQ", "BODY", "COMPANY_SELECTION",
              "COMPANY_IDENTIFIER", "COMPANY_ID"});
    return function;
  }

  static final JCOAdapter.JCOFunctionHandler createGetBuyerHandler(R3Partner partner)
  {
    GetPartnerHandler handler = new GetPartnerHandler("BBP004", partner);
    handler.setParamTableStruct(new String[]{"ES_BUYERGLRSP", "BODY", "COMPANY_LIST_ITEM"});
    return handler;
  }

  static final JCOAdapter.JCOFunction createGetBuyersFunction(String searchString, int max)
  {
    JCOGetPartners function = new JCOGetPartners(null, searchString, max);
    function.setFunctionName(BBP_BUYER_GET_LIST_IN);
    function.setIDParamStruct(new String[]{
              "IS_BUYERGLREQ", "BODY", "COMPANY_SELECTION",
              "COMPANY_IDENTIFIER", "COMPANY_ID"});
    function.setNameParamStruct(new String[]{
              "IS_BUYERGLREQ", "BODY", "COMPANY_SELECTION",
              "COMPANY_DATA", "COMPANY_NAME1"});
    function.setMaxParamStruct(new String[]{
              "IS_BUYERGLREQ", "BODY", "MAX_HITS"});
    return function;
  }

  static final JCOAdapter.JCOFunctionHandler createGetBuyersHandler(R3PartnerDirectory directory, int max)
  {
    GetPartnersHandler handler = new GetPartnersHandler("BBP004", directory, max);
    handler.setParamTableStruct(new String[]{"ES_BUYERGLRSP", "BODY", "COMPANY_LIST_ITEM"});
    handler.setPartnerIDParamName(new String[]{"COMPANY_IDENTIFIER", "COMPANY_ID"});
    return handler;
  }
  static final JCOAdapter.JCOFunction createGetPartnerRolesFunction(R3Partner partner)
  {
    // The roles function takes the partner's ID as a string. Its handler replaces the partner's
    // role IDs with the returned roles and throws PartnerNotFoundException when none come back.
    JCOBupaRolesGet function = new JCOBupaRolesGet(partner.getPartnerID().toString());
    return function;
  }
  static final JCOAdapter.JCOFunctionHandler createGetPartnerRolesHandler( R3Partner partner)
  {
    GetPartnerGroupHandler handler = new GetPartnerGroupHandler( partner);
    return handler;
  }
}
