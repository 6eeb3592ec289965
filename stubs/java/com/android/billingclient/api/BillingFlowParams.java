/*
 * Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient.api): what a
 * billing flow is to sell (product details) and the buyer's obfuscated account id.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    private final List<ProductDetailsParams> mProductDetailsParams;
    private final String mObfuscatedAccountId;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParams, String obfuscatedAccountId) {
        mProductDetailsParams = productDetailsParams;
        mObfuscatedAccountId = obfuscatedAccountId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<ProductDetailsParams> getProductDetailsParamsList() {
        return mProductDetailsParams;
    }

    String getObfuscatedAccountId() {
        return mObfuscatedAccountId;
    }

    public static final class Builder {
        private List<ProductDetailsParams> mProductDetailsParams = new ArrayList<>();
        private String mObfuscatedAccountId;

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            mProductDetailsParams = new ArrayList<>(productDetailsParamsList);
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            mObfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public BillingFlowParams build() {
            // Unlike the library, whose build also checks the products against each other (for
            // instance that they share one product type), this stub checks only that the list is
            // not empty.
            if (mProductDetailsParams.isEmpty()) {
                throw new IllegalArgumentException("Details of the products must be provided.");
            }
            return new BillingFlowParams(mProductDetailsParams, mObfuscatedAccountId);
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails mProductDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            mProductDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        ProductDetails getProductDetails() {
            return mProductDetails;
        }

        public static final class Builder {
            private ProductDetails mProductDetails;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            /**
             * This stub has no offer token, which the library's ProductDetailsParams carries and
             * requires for subscription products.
             */
            public ProductDetailsParams build() {
                if (mProductDetails == null) {
                    throw new NullPointerException("ProductDetails is required");
                }
                return new ProductDetailsParams(mProductDetails);
            }
        }
    }
}
