/*
 * A mutable holder of one payment's fields, filled through its setters and read in two places:
 * PaymentParamBuilder hashes key, txnId, amount, productInfo, firstName and email, and
 * PaymentPostParams turns the fields into the posted form body. Nothing is checked when a value is
 * set. PaymentPostParams rejects a null or blank mandatory field when it builds the body, and
 * leaves out every other field that is null. The hash string and the form read the same getters,
 * so a value changed after the hash is generated no longer matches what was hashed.
 */
package com.payu.paymentparamhelper;

import com.payu.paymentparamhelper.threeDS2Params.SdkInfo;

/** A payment's parameters as the merchant sets them; siParams holds the SI details JSON. */
public class PaymentParams {
    /**
     * Posted as key, and the first field of the payment, bin info and authorize hash strings.
     */
    private String key;
    /**
     * Posted as txnid, and the second field of the payment and authorize hash strings.
     */
    private String txnId;
    /**
     * Posted and hashed as the same string, so "10" and "10.00" give different hashes.
     */
    private String amount;
    /**
     * productInfo, firstName and email are posted as productinfo, firstname and email, and fill
     * the fourth to sixth slots of the payment hash, which then ends in eleven empty slots. For
     * example, key k, txnId t and amount 10 give k|t|10|p|f|e followed by eleven pipes.
     */
    private String productInfo;
    private String firstName;
    private String email;
    /**
     * surl, furl and hash are mandatory in the post but are not part of any hash string built
     * here.
     */
    private String surl;
    private String furl;
    private String hash;
    private String cardBin;
    /**
     * When this is non-null on a CC or DC payment, the card counts as saved: ccnum, ccvv, ccexpmon
     * and ccexpyr stop being mandatory, and the token is posted as store_card_token.
     */
    private String cardToken;
    /**
     * The card number, cvv and expiry are required only for a new CC or DC card; otherwise each is
     * posted only when non-null.
     */
    private String cardNumber;
    /**
     * Posted as ccname when set, for any payment mode.
     */
    private String nameOnCard;
    private String cvv;
    private String expiryMonth;
    private String expiryYear;
    /**
     * A non-null value adds si=1 beside si_details; null posts neither.
     */
    private String siParams;
    /**
     * Posted as sdk_platform when set, as threeDSVersion below is.
     */
    private String sdkPlatformData;
    private String threeDSVersion;
    /**
     * Posted as bankcode. When it is null, the payment mode is posted there instead, so pg CC
     * gives bankcode CC.
     */
    private String bankCode;
    private String vpa;
    private String phone;
    /**
     * Serialised through toJson into the sdk_info field when set.
     */
    private SdkInfo sdkInfo;
    /** The payer signed in to the saved options (merchant key:phone), and whether what pays joins them. */
    private String userCredentials;
    /**
     * Only true is posted, as store_card=1; false leaves the field out.
     */
    private boolean storeCard;
    /** The keys of the offers in force, comma-separated. */
    private String offerKey;
    /** What a Sodexo card is loaded with to pay, and the PAN an EMI form collects. */
    private String loadAmount;
    private String panNumber;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(String productInfo) {
        this.productInfo = productInfo;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSurl() {
        return surl;
    }

    public void setSurl(String surl) {
        this.surl = surl;
    }

    public String getFurl() {
        return furl;
    }

    public void setFurl(String furl) {
        this.furl = furl;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getCardBin() {
        return cardBin;
    }

    public void setCardBin(String cardBin) {
        this.cardBin = cardBin;
    }

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public String getSiParams() {
        return siParams;
    }

    public void setSiParams(String siParams) {
        this.siParams = siParams;
    }

    public String getSdkPlatformData() {
        return sdkPlatformData;
    }

    public void setSdkPlatformData(String sdkPlatformData) {
        this.sdkPlatformData = sdkPlatformData;
    }

    public String getThreeDSVersion() {
        return threeDSVersion;
    }

    public void setThreeDSVersion(String threeDSVersion) {
        this.threeDSVersion = threeDSVersion;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getVpa() {
        return vpa;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public SdkInfo getSdkInfo() {
        return sdkInfo;
    }

    public void setSdkInfo(SdkInfo sdkInfo) {
        this.sdkInfo = sdkInfo;
    }

    public String getUserCredentials() {
        return userCredentials;
    }

    public void setUserCredentials(String userCredentials) {
        this.userCredentials = userCredentials;
    }

    public boolean isStoreCard() {
        return storeCard;
    }

    public void setStoreCard(boolean storeCard) {
        this.storeCard = storeCard;
    }

    public String getOfferKey() {
        return offerKey;
    }

    public void setOfferKey(String offerKey) {
        this.offerKey = offerKey;
    }

    public String getLoadAmount() {
        return loadAmount;
    }

    public void setLoadAmount(String loadAmount) {
        this.loadAmount = loadAmount;
    }

    public String getPanNumber() {
        return panNumber;
    }

    public void setPanNumber(String panNumber) {
        this.panNumber = panNumber;
    }
}
