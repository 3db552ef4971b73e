/*
 * A bean that AppSession.getProductDetail fills from the catalogue's details entry for one type.
 * Each field has a matching getter and setter, and nothing is derived.
 */
package data;

/**
 * What a product type asks for and how its fields are labelled; customerIdLabel is null when it asks for none.
 */
public class ProductDetail {

    private String name;
    private String providerLabel;
    private String voucherLabel;
    /**
     * getProductDetail sets null when the key is missing or JSON null, so callers must test for
     * null rather than for an empty string.
     */
    private String customerIdLabel;
    /**
     * false when the key is absent, because optBoolean defaults to false.
     */
    private boolean phoneRequired;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProviderLabel() {
        return providerLabel;
    }

    public void setProviderLabel(String providerLabel) {
        this.providerLabel = providerLabel;
    }

    public String getVoucherLabel() {
        return voucherLabel;
    }

    public void setVoucherLabel(String voucherLabel) {
        this.voucherLabel = voucherLabel;
    }

    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    public void setCustomerIdLabel(String customerIdLabel) {
        this.customerIdLabel = customerIdLabel;
    }

    public boolean isPhoneRequired() {
        return phoneRequired;
    }

    public void setPhoneRequired(boolean phoneRequired) {
        this.phoneRequired = phoneRequired;
    }
}
