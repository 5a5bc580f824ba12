/*
 * Wraps a list of PaymentLists for Jackson, read and written under the JSON key "paymentList".
 */
package com.meltevia.loadcell.Pojos

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
class PaymentListsBean(@field:JsonProperty("paymentList") var paymentLists: List<PaymentLists>)
