package com.payu.ui;

/** The id resources that the checkout screens name through this class; each equals its R value. */
public final class IdRes {
    public static final int btnPay = R.id.btnPay;
    public static final int changeOfferOption = R.id.changeOfferOption;
    public static final int etPhone = R.id.etPhone;
    public static final int ivVerified = R.id.ivVerified;
    public static final int ivWallet = R.id.ivWallet;
    public static final int list = R.id.list;
    public static final int llWalletFooter = R.id.llWalletFooter;
    public static final int nbRecyclerView = R.id.nbRecyclerView;
    public static final int pbVerify = R.id.pbVerify;
    public static final int rlGpayMessage = R.id.rlGpayMessage;
    public static final int rlPhoneNumber = R.id.rlPhoneNumber;
    public static final int rlSwitchSaveCard = R.id.rlSwitchSaveCard;
    public static final int search_src_text = R.id.search_src_text;
    public static final int switchSaveCard = R.id.switchSaveCard;
    public static final int switchSaveWallet = R.id.switchSaveWallet;
    public static final int tvFooterWalletName = R.id.tvFooterWalletName;
    public static final int tvOfferAppliedView = R.id.tvOfferAppliedView;
    public static final int tvOfferDetails = R.id.tvOfferDetails;
    public static final int tvOfferDisc = R.id.tvOfferDisc;
    public static final int tvOfferTitle = R.id.tvOfferTitle;
    public static final int tvPhoneNumberLabel = R.id.tvPhoneNumberLabel;
    public static final int tvRemoveOfferButton = R.id.tvRemoveOfferButton;
    public static final int tvVerifiedText = R.id.tvVerifiedText;
    public static final int tvVerifyNumber = R.id.tvVerifyNumber;
    public static final int tvWalletName = R.id.tvWalletName;
    public static final int tv_consent_text = R.id.tv_consent_text;
    public static final int tv_si_summary_title = R.id.tv_si_summary_title;
    public static final int tv_si_summary_title_layout = R.id.tv_si_summary_title_layout;

    private IdRes() {
    }

    // Form screen (handlers)
    public static final int tvVerifyError = R.id.tvVerifyError;
    public static final int layoutVerifyError = R.id.layoutVerifyError;
    public static final int tvMobileNumberLabel = R.id.tvMobileNumberLabel;
    public static final int pbMobileNumber = R.id.pbMobileNumber;
    public static final int etMobileNumber = R.id.etMobileNumber;
    public static final int tvMobileNumberError = R.id.tvMobileNumberError;
    public static final int tvCardNumberLabel = R.id.tvCardNumberLabel;
    public static final int et_add_card = R.id.et_add_card;
    public static final int rlCardNumber = R.id.rlCardNumber;
    public static final int iv_issuer_image = R.id.iv_issuer_image;
    public static final int tvOfferText = R.id.tvOfferText;
    public static final int iv_camera_image = R.id.iv_camera_image;
    public static final int et_bajaj_card_no = R.id.et_bajaj_card_no;
}
