/*
 * Coroutine body that asks the system for a VPN tunnel interface built from a VpnConfig and
 * installs it on a VpnManager. It moves the manager's state to CREATING, validates the config,
 * gets a builder from VpnManager.createBuilder and calls establish. On success it swaps the new
 * descriptor into tunInterface, marks the state ACTIVE and closes any previous descriptor. Each
 * failure path calls VpnManager.onEstablishFailed and returns a Result made from the exception,
 * while success returns a Result holding the new ParcelFileDescriptor. Each step is logged with
 * elapsed milliseconds against the coroutine scope.
 */
package app.network2;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import androidx.activity.h_2;

import g4.Function2;

import java.io.IOException;

import text.emoji.d_2;

import r4.CoroutineScope;

import routing.Logger2;

import t3.Pair;
import t3.Result;
import t3.Unit;

import u3.MapsKt;

import x3.Continuation;

import y3.CoroutineSingletons;

import z3.SuspendLambda;

import app.vpn.VpnConfig;

public final class EstablishVpnInterface extends SuspendLambda implements Function2 {
   public final VpnConfig config;
   public final VpnManager controller;
   /**
    * Receiver scope handed in through create. invokeSuspend reads it back and uses it as the
    * target of every log call.
    */
   public Object scope;

   public EstablishVpnInterface(VpnConfig config, VpnManager controller, Continuation completion) {
      super(2, completion);
      this.config = config;
      this.controller = controller;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      EstablishVpnInterface cont = new EstablishVpnInterface(this.config, this.controller, completion);
      cont.scope = value;
      return (Continuation)cont;
   }

   @Override
   public final Object invoke(Object p1, Object p2) {
      // Creates a new instance bound to the given scope and runs its body at once, with Unit as
      // the resumed value.
      return ((EstablishVpnInterface)this.create((CoroutineScope)p1, (Continuation)p2)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      Object createdFail;
      boolean valid;
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      d_2.X($result);
      CoroutineScope scope = (CoroutineScope)this.scope;
      // Start time for total_duration_ms, which is reported on success and in both catch blocks.
      long startTime = System.currentTimeMillis();

      try {
         Logger2.logEvent(scope, "Starting VPN interface establishment", MapsKt.h0(new Pair[]{new Pair("config", this.config.summary()), new Pair("current_state", ((VpnState)this.controller.state.f()).name()), new Pair("has_existing_interface", this.controller.tunInterface != null), new Pair("start_time", new Long(startTime))}));
         // Set before validation, so even an invalid config passes through CREATING before
         // onEstablishFailed runs.
         this.controller.state.h((Object)null, VpnState.CREATING);
         Logger2.logStep(scope, "State updated to CREATING");
         Pair[] validationFields = new Pair[6];
         valid = this.config.isValid();
         validationFields[0] = new Pair("is_valid", valid);
         validationFields[1] = new Pair("local_ip", this.config.localIp);
         validationFields[2] = new Pair("prefix_length", new Integer(this.config.prefixLength));
         validationFields[3] = new Pair("mtu", new Integer(this.config.mtu));
         validationFields[4] = new Pair("dns_servers_count", new Integer(this.config.dnsServers.size()));
         validationFields[5] = new Pair("routes_count", new Integer(this.config.routes.size()));
         Logger2.logEvent(scope, "Configuration validation", MapsKt.h0(validationFields));
         if(!valid) {
            Logger2.logError(scope, "Invalid VPN configuration", MapsKt.g0(new Pair("config", this.config.summary())), (Throwable)null);
            // Returns directly rather than throwing, so this IllegalArgumentException never
            // reaches the generic catch below.
            VpnManager.onEstablishFailed(this.controller);
            Object failure = d_2.s(new IllegalArgumentException("Invalid VPN configuration"));
            return new Result(failure);
         } else {
            long builderStartTime = System.currentTimeMillis();
            Logger2.logStep(scope, "Building VPN interface configuration");
            VpnService.Builder builder = VpnManager.createBuilder(this.controller, this.config);
            long builderDuration = System.currentTimeMillis() - builderStartTime;
            Logger2.logEvent(scope, "VPN interface builder created", MapsKt.g0(new Pair("builder_duration_ms", new Long(builderDuration))));
            long establishStartTime = System.currentTimeMillis();
            Logger2.logStep(scope, "Establishing VPN interface with system");
            // VpnService.Builder.establish returns null when the app has not been prepared for VPN
            // or its permission was revoked. That case is handled as a denial rather than an
            // exception.
            ParcelFileDescriptor newInterface = builder.establish();
            long establishDuration = System.currentTimeMillis() - establishStartTime;
            if(newInterface == null) {
               Logger2.logError(scope, "VPN interface establishment failed - system denied", MapsKt.h0(new Pair[]{new Pair("interface_duration_ms", new Long(establishDuration)), new Pair("builder_config", this.config.summary())}), (Throwable)null);
               VpnManager.onEstablishFailed(this.controller);
               createdFail = d_2.s(new IOException("Failed to establish VPN interface - system denied"));
               return new Result(createdFail);
            } else {
               Pair[] establishedFields = new Pair[]{new Pair("interface_duration_ms", new Long(establishDuration)), new Pair("interface_fd", new Integer(newInterface.getFd())), new Pair("interface_valid", Boolean.valueOf(newInterface.getFileDescriptor().valid()))};
               Logger2.logEvent(scope, "VPN interface established successfully", MapsKt.h0(establishedFields));
               long storeStartTime = System.currentTimeMillis();
               Logger2.logStep(scope, "Storing new interface and closing old one");
               ParcelFileDescriptor oldInterface = this.controller.tunInterface;
               // The new descriptor is stored and the state set to ACTIVE before the old one is
               // released. This way tunInterface already refers to the live descriptor when close
               // runs.
               this.controller.tunInterface = newInterface;
               this.controller.state.h((Object)null, VpnState.ACTIVE);
               if(oldInterface != null) {
                  Logger2.logStep(scope, "Closing old interface");

                  try {
                     oldInterface.close();
                     Logger2.logStep(scope, "Old interface closed");
                  } catch (Exception closeError) {
                     String closeMessage = closeError.getMessage();
                     Logger2.logWarning(scope, "Failed to close old interface after rotate", MapsKt.g0(new Pair("error", closeMessage == null ? "unknown" : closeMessage)), (Throwable)null);
                  }
               } else {
                  Logger2.logStep(scope, "No old interface to close");
               }

               long storeDuration = System.currentTimeMillis() - storeStartTime;
               long totalDuration = System.currentTimeMillis() - startTime;
               // final_state reads the state back after it was set to ACTIVE. store_duration_ms
               // covers the swap and the close of the old descriptor.
               Pair[] completedFields = new Pair[]{new Pair("interface_fd", new Integer(newInterface.getFd())), new Pair("local_ip", this.config.localIp), new Pair("mtu", new Integer(this.config.mtu)), new Pair("routes_count", new Integer(this.config.routes.size())), new Pair("interface_valid", Boolean.valueOf(newInterface.getFileDescriptor().valid())), new Pair("final_state", ((VpnState)this.controller.state.f()).name()), new Pair("store_duration_ms", new Long(storeDuration)), new Pair("total_duration_ms", new Long(totalDuration))};
               Logger2.logEvent(scope, "VPN interface establishment completed successfully", MapsKt.h0(completedFields));
               return new Result(newInterface);
            }
         }
      } catch (SecurityException e) {
         long totalDuration = System.currentTimeMillis() - startTime;
         String message = e.getMessage();
         Logger2.logError(scope, "VPN permission denied", MapsKt.h0(new Pair[]{new Pair("total_duration_ms", new Long(totalDuration)), new Pair("error_type", "SecurityException"), new Pair("error_message", message == null ? "unknown" : message), new Pair("config", this.config.summary())}), (Throwable)e);
         VpnManager.onEstablishFailed(this.controller);
         createdFail = d_2.s(new SecurityException(h_2.s("VPN permission required: ", e.getMessage())));
      } catch (Exception e) {
         long totalDuration = System.currentTimeMillis() - startTime;
         String errorType = e.getClass().getSimpleName();
         String message = e.getMessage();
         Logger2.logError(scope, "Failed to establish VPN interface", MapsKt.h0(new Pair[]{new Pair("total_duration_ms", new Long(totalDuration)), new Pair("error_type", errorType), new Pair("error_message", message == null ? "unknown" : message), new Pair("config", this.config.summary()), new Pair("is_io_exception", Boolean.valueOf(e instanceof IOException)), new Pair("is_illegal_argument", Boolean.valueOf(e instanceof IllegalArgumentException))}), (Throwable)e);
         VpnManager.onEstablishFailed(this.controller);
         createdFail = d_2.s(e);
      }

      return new Result(createdFail);
   }
}
