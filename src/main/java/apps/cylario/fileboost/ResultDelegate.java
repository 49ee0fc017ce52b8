/*
 * Receives the outcome of a PayPal payment and records it in the static ProductsList fields
 * resultTitle, resultInfo and resultExtra, logging each outcome through PClog. Each callback
 * overwrites all three fields, so ProductsList always reads whatever the most recent outcome
 * wrote.
 */
package apps.cylario.fileboost;

import com.paypal.android.MEP.PayPalResultDelegate;
import com.cylario.util.PClog;

import java.io.Serializable;

//This class is used to get the outcome of a transaction
//Implementing the PayPalResultDelegate interface means that the onPaymentSucceeded
//and OnPaymentFailed method will be called if implemented.  These methods provide information
//regarding the payment and its status.

public class ResultDelegate implements PayPalResultDelegate, Serializable 
{
   /**
    * A fixed serialVersionUID keeps serialized instances compatible when the class changes.
    */
   private static final long serialVersionUID=10001L;  // uniquely ID this class
 
//These method are required when implementing the PayPalResultDelegate
   public void onPaymentSucceeded(String payKey, String paymentStatus)
   {
      ProductsList.resultTitle = "SUCCESS";
      ProductsList.resultInfo = "You have successfully completed your transaction. Reset the app and your account will be automatically upgraded. Enjoy Fileboosting!";
      ProductsList.resultExtra = "Key: " + payKey;
      PClog.o("PayPal payment succeded!!");
   }

   public void onPaymentFailed(String paymentStatus, String correlationID, String payKey,String errorID, String errorMessage)
   {
      ProductsList.resultTitle = "FAILURE";
      ProductsList.resultInfo = errorMessage;
      // The extra lines carry error ID, correlation ID and pay key, one per line, and are logged
      // in full below.
      ProductsList.resultExtra = "Error ID: " + errorID + "\nCorrelation ID: "+correlationID+"\nPay Key: "+payKey;

      PClog.o("PayPal payment failed!!!!");
      PClog.o(ProductsList.resultExtra);
   }

   public void onPaymentCanceled(String paymentStatus)
   {
	  ProductsList.resultTitle = "CANCELED";
	  ProductsList.resultInfo = "The transaction has been cancelled.";
	  // Cleared so no key or error detail from an earlier outcome remains.
	  ProductsList.resultExtra = "";
	  PClog.o("PayPal payment canceled!!!!");	  
   }

}
