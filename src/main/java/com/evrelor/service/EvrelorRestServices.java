/*
 * Maps each server call to an action name, a request body class and the class its reply is parsed
 * into, and hands them to the inherited send methods, returning the RestTask they give back.
 * Activation, login, signup and facebookAuthRequest use sendAuthRequest with an AuthListener; the
 * rest use sendRequest with a RequestResultListener. Every call names ErrorResponse as its failure
 * type, and the single shared instance in service holds no state of its own.
 */
package com.evrelor.service;

import com.evrelor.rest.AbstractRestService;
import com.evrelor.rest.AuthListener;
import com.evrelor.rest.EmptyRequestResultListener;
import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestTask;
import com.evrelor.service.json.ActivateRequest;
import com.evrelor.service.json.ActivateResponse;
import com.evrelor.service.json.CreateEvrelorRequest;
import com.evrelor.service.json.CreateEvrelorResponse;
import com.evrelor.service.json.ErrorResponse;
import com.evrelor.service.json.FacebookRequest;
import com.evrelor.service.json.GetContactFriendRequest;
import com.evrelor.service.json.GetContactFriendResponse;
import com.evrelor.service.json.GetDataStuffRequest;
import com.evrelor.service.json.GetDataStuffResponse;
import com.evrelor.service.json.GetFacebookDataRequest;
import com.evrelor.service.json.GetFacebookDataResponse;
import com.evrelor.service.json.GetLassysRequest;
import com.evrelor.service.json.GetLassysResponse;
import com.evrelor.service.json.GetPendingInviteRequest;
import com.evrelor.service.json.GetPendingInviteResponse;
import com.evrelor.service.json.GetUserContactInviteRequest;
import com.evrelor.service.json.GetUserContactInviteResponse;
import com.evrelor.service.json.GetVillageHoodRequest;
import com.evrelor.service.json.GetVillageHoodResponse;
import com.evrelor.service.json.LoginRequest;
import com.evrelor.service.json.LoginResponse;
import com.evrelor.service.json.NotifyRequest;
import com.evrelor.service.json.NotifyResponse;
import com.evrelor.service.json.PowerDownEvrelorConfirmRequest;
import com.evrelor.service.json.PowerDownEvrelorRequest;
import com.evrelor.service.json.SMSCheckRequest;
import com.evrelor.service.json.SMSCheckResponse;
import com.evrelor.service.json.SyncContactFriendRequest;
import com.evrelor.service.json.SyncContactFriendResponse;
import com.evrelor.service.json.UpdateEvrelorRequest;
import com.evrelor.service.json.UpdateVillageHoodRequest;
import com.evrelor.service.json.UpdateVillageHoodResponse;
import com.evrelor.service.json.VillageSignupCodeConfirm_v2_Request;
import com.evrelor.service.json.VillageSignupConfirm_v2_Request;
import com.evrelor.service.json.VillageSignupInitRequest;
import com.evrelor.service.json.VillageSignup_v2_Request;
import com.evrelor.service.json.ZipcountRequest;
import com.evrelor.service.json.ZipcountResponse;

public class EvrelorRestServices extends AbstractRestService {

    /**
     * The only instance, built once in the static block; the private constructor prevents any
     * other.
     */
    public static final EvrelorRestServices service;
    public static final String URL_HOST = "https://mobile.service-host.example/m/";

    /**
     * The system property evrelor.urlBase, when set, points the app at another server.
     */
    public static final String URL_BASE = System.getProperty("evrelor.urlBase", "https://mobile.service-host.example/m/");
    static {
        // Static initializers run in textual order, so URL_BASE already holds its value here; the
        // property is read once at class load, and setting it later changes nothing.
        service = new EvrelorRestServices();
    }

    private EvrelorRestServices () {
    }
    /**
     * The only method with generic RestTask and AuthListener types; the others use raw types, so
     * their callers get no compile-time check on listener types.
     */
    public RestTask<RequestResultListener> activate (final ActivateRequest request, final AuthListener<AbstractRestService> authListener) {
        // sendAuthRequest takes the action name before the request object, the reverse of
        // sendRequest further down.
        return sendAuthRequest("activate", request, ActivateResponse.class, ErrorResponse.class, authListener);
    }

    /**
     * Sends mobile and pwd; the reply yields userID, userZip and accessToken.
     */
    public RestTask loginVillager(final LoginRequest request, final AuthListener authListener) {
        return sendAuthRequest("login", request, LoginResponse.class, ErrorResponse.class, authListener);
    }

    /**
     * The reply carries only a success flag, so NotifyResponse is reused.
     */
    public RestTask signupVillager2(final VillageSignup_v2_Request request, final AuthListener authListener) {
        return sendAuthRequest("initiatesignupvillager2", request, NotifyResponse.class, ErrorResponse.class, authListener);
    }

    /**
     * The caller picks the action, so one request type can reach several actions; every reply is
     * parsed as NotifyResponse and the action string is passed on unchecked.
     */
    public RestTask signupVillagerInit(final VillageSignupInitRequest request, final AuthListener authListener, String action) {
        return sendAuthRequest(action, request, NotifyResponse.class, ErrorResponse.class, authListener);
    }

    /**
     * Also takes the action from the caller; the reply is read as GetFacebookDataResponse, the
     * same type getFacebookDataRequest uses.
     */
    public RestTask facebookAuthRequest(final FacebookRequest request, final AuthListener authListener, String action){
        return sendAuthRequest(action, request, GetFacebookDataResponse.class, ErrorResponse.class, authListener);
    }

    public RestTask signupCodeConfirm2(final VillageSignupCodeConfirm_v2_Request request, final AuthListener authListener) {
        return sendAuthRequest("confirmsignupcodevillager2", request, NotifyResponse.class, ErrorResponse.class, authListener);
    }

    /**
     * Unlike the other signup calls this parses LoginResponse, so its reply carries userID,
     * userZip and accessToken like a login.
     */
    public RestTask signupConfirmVillager2(final VillageSignupConfirm_v2_Request request, final AuthListener authListener) {
        return sendAuthRequest("confirmsignupvillager2", request, LoginResponse.class, ErrorResponse.class, authListener);
    }
    /**
     * Supplies a new EmptyRequestResultListener per call for callers that don't handle the result.
     */
    public RestTask notifyLocation (NotifyRequest request) {
        return notifyLocation(request, new EmptyRequestResultListener());
    }
    public RestTask notifyLocation (final NotifyRequest request, final RequestResultListener l) {
        // NotifyRequest's lat, lng and batteryLife are primitives, so they always carry a value, 0
        // when unset.
        return sendRequest(request, "current", NotifyResponse.class, ErrorResponse.class, l);
    }

    public RestTask notifyLocationVillager (NotifyRequest request) {
        return notifyLocationVillager(request, new EmptyRequestResultListener());
    }
    /**
     * Same request and reply types as notifyLocation; only the action differs.
     */
    public RestTask notifyLocationVillager (final NotifyRequest request, final RequestResultListener l) {
        return sendRequest(request, "currentvillager", NotifyResponse.class, ErrorResponse.class, l);
    }

    public RestTask inviteSMSCheck (final SMSCheckRequest r, final RequestResultListener l) {
        // rawPhones goes out as one string; the reply returns cleanPhones as a list.
        return sendRequest(r, "invitesmscheck", SMSCheckResponse.class, ErrorResponse.class, l);
    }

    public RestTask zipcountRequest(final ZipcountRequest request, final RequestResultListener l){
        return sendRequest(request, "zipcount", ZipcountResponse.class, ErrorResponse.class, l);
    }

    public RestTask getFacebookDataRequest(final GetFacebookDataRequest request, final RequestResultListener l){
        // Goes through plain sendRequest, unlike facebookAuthRequest, yet parses the same reply
        // type.
        return sendRequest(request, "linkfacebooktouser", GetFacebookDataResponse.class, ErrorResponse.class, l);
    }

    public RestTask getVillagerDataRequest(final GetVillageHoodRequest request, final RequestResultListener l){
        // Identical to getvillagehoodRequest: same action, request and reply types.
        return sendRequest(request, "getvillagehood", GetVillageHoodResponse.class, ErrorResponse.class, l);
    }

    public RestTask getDatastuff (final GetDataStuffRequest request,final RequestResultListener l) {
        // The body carries its own action and payload strings, separate from "getdatastuff"; the
        // reply fills both lassys and datastuff.
        return sendRequest(request, "getdatastuff", GetDataStuffResponse.class, ErrorResponse.class, l);
    }

    /**
     * The response reuses EvrelorRequest as the element type of its list.
     */
    public RestTask getlassysRequest (final GetLassysRequest request, final RequestResultListener l) {
        return sendRequest(request, "getlassys", GetLassysResponse.class, ErrorResponse.class, l);
    }

    public RestTask createlassyRequest (final CreateEvrelorRequest request, final RequestResultListener l) {
        return sendRequest(request, "createlassy", CreateEvrelorResponse.class, ErrorResponse.class, l);
    }

    public RestTask updatelassyRequest(final UpdateEvrelorRequest request, final RequestResultListener l) {
        // The reply is only a success flag, unlike createlassyRequest, which returns lassyid.
        return sendRequest(request, "updatelassy", NotifyResponse.class, ErrorResponse.class, l);
    }

    public RestTask powerdownlassyRequest(final PowerDownEvrelorRequest request, final RequestResultListener l) {
        // Sends only evrelorID and accessToken; the confirm call below adds powerdowncode and
        // userpassword.
        return sendRequest(request, "powerdownlassyrequest", NotifyResponse.class, ErrorResponse.class, l);
    }

    public RestTask powerdownlassyConfirmRequest(final PowerDownEvrelorConfirmRequest request, final RequestResultListener l) {
        return sendRequest(request, "powerdownlassyconfirm", NotifyResponse.class, ErrorResponse.class, l);
    }


    public RestTask getvillagehoodRequest(final GetVillageHoodRequest request, final RequestResultListener l) {
        return sendRequest(request, "getvillagehood", GetVillageHoodResponse.class, ErrorResponse.class, l);
    }

    public RestTask updatevillagehoodRequest(final UpdateVillageHoodRequest request, final RequestResultListener l) {
        // The reply's success is a String, not a boolean as in the other replies, so test it as
        // text.
        return sendRequest(request, "updatevillagehood", UpdateVillageHoodResponse.class, ErrorResponse.class, l);
    }


    public RestTask syncDatabaseContact(final SyncContactFriendRequest request, final RequestResultListener l) {
        // contacts is a single string, so the whole contact set must be packed into it.
        return sendRequest(request, "userscontactssync", SyncContactFriendResponse.class, ErrorResponse.class, l);
    }


    public RestTask getInviteContact(final GetContactFriendRequest request, final RequestResultListener l) {
        // The reply lists one Data entry per contact.
        return sendRequest(request, "userscontacts", GetContactFriendResponse.class, ErrorResponse.class, l);
    }


    public RestTask userContactInvite(final GetUserContactInviteRequest request, final RequestResultListener l){
        return sendRequest(request, "userscontactsinvite", GetUserContactInviteResponse.class, ErrorResponse.class, l);
    }


    public RestTask pendingInviteRequest(final GetPendingInviteRequest request, final RequestResultListener l) {
        // Same request fields as userContactInvite, but posted to "userscontactsuninvite".
        return sendRequest(request, "userscontactsuninvite", GetPendingInviteResponse.class, ErrorResponse.class, l);
    }


}
