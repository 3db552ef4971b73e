/*
 * A bean for one catalogue product, filled by MainActivity.showProducts from a results item and
 * passed to the checkout dialog on a tap. It does no checking of its own, so the quantities and
 * prices are exactly what the server sent.
 */
package data;

/**
 * A product of the catalogue; shippingMode 0 means it is not shipped.
 */
public class ProductInfo {

    /**
     * Together with type, this id picks the product in AppSession.getProductDescription.
     */
    private int voucherId;
    private String type;
    private String providerName;
    private String voucherName;
    /**
     * Read with getLong, so it holds the whole price as a number; priceText is the server's
     * separate text and is not derived from it.
     */
    private long priceValue;
    private String priceText;
    /**
     * Stored as sent; nothing here checks it against maxQuantity.
     */
    private int minQuantity;
    private int maxQuantity;
    private int shippingMode;

    public int getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getVoucherName() {
        return voucherName;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
    }

    public long getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(long priceValue) {
        this.priceValue = priceValue;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public int getMinQuantity() {
        return minQuantity;
    }

    public void setMinQuantity(int minQuantity) {
        this.minQuantity = minQuantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public void setMaxQuantity(int maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    public int getShippingMode() {
        return shippingMode;
    }

    public void setShippingMode(int shippingMode) {
        this.shippingMode = shippingMode;
    }
}
