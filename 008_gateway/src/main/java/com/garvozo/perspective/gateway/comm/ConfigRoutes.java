/*
 * Serves the co-branding settings over two HTTP routes: a GET that reports the stored record as
 * JSON, and a POST that takes multipart form data and updates that record. On save, saveConfig
 * checks that the body is multipart and takes the manager's current record, or a new one from
 * createConfig. It then runs applyRecordChanges, which hands each named part to its own apply
 * method before the manager saves the record. Each apply method leaves a field alone when its part
 * is absent and calls a setter only when the new value differs. An IllegalArgumentException
 * produces a 400 response and any other exception a 500; both are rethrown after the error is
 * sent.
 */
package com.garvozo.perspective.gateway.comm;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.cobranding.BrandColor;
import com.garvozo.ignition.gateway.cobranding.BrandDimension;
import com.garvozo.ignition.gateway.cobranding.CoBrandingManager;
import com.garvozo.ignition.gateway.cobranding.CoBrandingRecord;
import com.garvozo.ignition.gateway.cobranding.LogoTypes;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

public class ConfigRoutes {

    /**
     * Shared by the handlers: failed saves are logged at debug level, and non-multipart save
     * requests at warn level.
     */
    public static final LoggerEx log =
        LoggerEx.newBuilder().build("gateway.CoBrandingRoutes");

    /**
     * The charset name given to IOUtils.toString when a text part such as a color or the enabled
     * flag is decoded.
     */
    private static final String UTF8 = StandardCharsets.UTF_8.name();

    /**
     * Registers both routes on the given group with the same config-section restriction and
     * no-cache setting. Only the GET declares a JSON content type, because the POST writes nothing
     * on success and sends its own error responses.
     */
    public void mount(@Nonnull RouteGroup routes) {
        routes.newRoute("/co-branding/config")
            .method(HttpMethod.GET)
            .type("application/json")
            .handler(this::getConfigJson)
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .nocache()
            .mount();

        routes.newRoute("/co-branding/save")
            .method(HttpMethod.POST)
            .handler(this::saveConfig)
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .nocache()
            .mount();
    }

    /**
     * Reads the manager's current record and copies its flags, colors, logo type and file names
     * into a flat JSON object. The image bytes themselves are not included. Objects.toString with
     * a null default passes an absent color or type through as null rather than the text "null".
     */
    public JsonObject getConfigJson(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        JsonObject config = new JsonObject();

        CoBrandingRecord coBrandingRecord = IgnitionGateway.get().getCoBrandingManager().getRecord();
        if (coBrandingRecord != null) {
            config.addProperty("enabled", coBrandingRecord.isEnabled());
            config.addProperty("backgroundColor", Objects.toString(coBrandingRecord.getBackgroundColor(), null));
            config.addProperty("textColor", Objects.toString(coBrandingRecord.getTextColor(), null));
            config.addProperty("buttonColor", Objects.toString(coBrandingRecord.getButtonColor(), null));
            config.addProperty("buttonTextColor", Objects.toString(coBrandingRecord.getButtonTextColor(), null));
            config.addProperty("logoFileName", coBrandingRecord.getLogoName());
            config.addProperty("logoFileType", Objects.toString(coBrandingRecord.getLogoType(), null));
            config.addProperty("faviconFileName", coBrandingRecord.getFaviconName());
            config.addProperty("appIconFileName", coBrandingRecord.getAppIconName());
            return config;
        }
        // No record has been stored yet, so the handler returns null instead of an empty object.
        return null;
    }

    /**
     * Boolean.parseBoolean returns true only for the text "true" in any letter case. A body of
     * "yes", "1" or an empty string therefore disables co-branding rather than being rejected.
     */
    private void applyEnabled(
        Part enabled,
        CoBrandingRecord coBrandingRecord
    ) throws IOException {
        if (enabled != null) {
            boolean isEnabled = Boolean.parseBoolean(IOUtils.toString(enabled.getInputStream(), UTF8));
            if (coBrandingRecord.isEnabled() != isEnabled) {
                coBrandingRecord.setEnabled(isEnabled);
            }
        }
    }

    /**
     * The part text goes through BrandColor.parseColor. Objects.equals allows the stored color to
     * be null, so a first-time color is always set.
     */
    private void applyBackgroundColor(
        Part backgroundColor,
        CoBrandingRecord coBrandingRecord
    ) throws IOException {
        if (backgroundColor != null) {
            BrandColor newBackgroundColor = BrandColor.parseColor(IOUtils.toString(backgroundColor.getInputStream(), UTF8));
            if (!Objects.equals(coBrandingRecord.getBackgroundColor(), newBackgroundColor)) {
                coBrandingRecord.setBackgroundColor(newBackgroundColor);
            }
        }
    }

    /**
     * Same pattern as the background color. NumberFormatException is a subclass of
     * IllegalArgumentException, so if it is raised here saveConfig treats it as a bad request.
     */
    private void applyTextColor(
        Part textColor,
        CoBrandingRecord coBrandingRecord
    ) throws IOException, NumberFormatException {
        if (textColor != null) {
            BrandColor newTextColor = BrandColor.parseColor(IOUtils.toString(textColor.getInputStream(), UTF8));
            if (!Objects.equals(coBrandingRecord.getTextColor(), newTextColor)) {
                coBrandingRecord.setTextColor(newTextColor);
            }
        }
    }

    /**
     * Follows the same presence check and compare-before-set rule as the other color fields.
     */
    private void applyButtonColor(
        Part buttonColor,
        CoBrandingRecord coBrandingRecord
    ) throws IOException, NumberFormatException {
        if (buttonColor != null) {
            BrandColor newButtonColor = BrandColor.parseColor(IOUtils.toString(buttonColor.getInputStream(), UTF8));
            if (!Objects.equals(coBrandingRecord.getButtonColor(), newButtonColor)) {
                coBrandingRecord.setButtonColor(newButtonColor);
            }
        }
    }

    /**
     * Follows the same presence check and compare-before-set rule as the other color fields.
     */
    private void applyButtonTextColor(
        Part buttonTextColor,
        CoBrandingRecord coBrandingRecord
    ) throws IOException, NumberFormatException {
        if (buttonTextColor != null) {
            BrandColor newButtonTextColor = BrandColor.parseColor(IOUtils.toString(buttonTextColor.getInputStream(), UTF8));
            if (!Objects.equals(coBrandingRecord.getButtonTextColor(), newButtonTextColor)) {
                coBrandingRecord.setButtonTextColor(newButtonTextColor);
            }
        }
    }

    /**
     * The part's content type decides the outcome. A type LogoTypes recognizes replaces the bytes,
     * type and file name, each only if it differs. An unrecognized type clears all three, so the
     * logo is removed instead of the upload being rejected.
     */
    private void applyLogo(
        Part logo,
        CoBrandingRecord coBrandingRecord
    ) throws IOException, IllegalArgumentException {
        if (logo != null) {
            LogoTypes fileType = LogoTypes.fromString(logo.getContentType());
            if (fileType != null) {
                byte[] newLogo = IOUtils.toByteArray(logo.getInputStream());
                String fileName = logo.getSubmittedFileName();
                // Arrays.equals compares contents, so re-uploading identical bytes leaves the
                // stored logo untouched.
                if (!Arrays.equals(coBrandingRecord.getLogo(), newLogo)) {
                    coBrandingRecord.setLogo(newLogo);
                }
                if (!Objects.equals(coBrandingRecord.getLogoType(), fileType)) {
                    coBrandingRecord.setLogoType(fileType);
                }
                if (!Objects.equals(coBrandingRecord.getLogoName(), fileName)) {
                    coBrandingRecord.setLogoName(fileName);
                }
            } else {
                // unrecognized type, clear the logo
                coBrandingRecord.setLogo(null);
                coBrandingRecord.setLogoName(null);
                coBrandingRecord.setLogoType(null);
            }
        }
    }

    /**
     * Accepts only a recognized PNG type; anything else clears the favicon bytes, name and size
     * together. The pixel size is recomputed only when the bytes change, so re-uploading the same
     * image under a new name updates only the name.
     */
    private void applyFavicon(
        Part favicon,
        CoBrandingRecord coBrandingRecord
    ) throws IOException, IllegalArgumentException {
        if (favicon != null) {
            LogoTypes fileType = LogoTypes.fromString(favicon.getContentType());
            if (fileType != null && fileType.isPng()) {
                InputStream is = favicon.getInputStream();
                byte[] newFavicon = IOUtils.toByteArray(is);
                String fileName = favicon.getSubmittedFileName();
                if (!Arrays.equals(coBrandingRecord.getFavicon(), newFavicon)) {
                    coBrandingRecord.setFavicon(newFavicon);
                    BrandDimension newSize = getIconSize(newFavicon);
                    if (!Objects.equals(coBrandingRecord.getFaviconSize(), newSize)) {
                        coBrandingRecord.setFaviconSize(newSize);
                    }
                }
                if (!Objects.equals(coBrandingRecord.getFaviconName(), fileName)) {
                    coBrandingRecord.setFaviconName(fileName);
                }
            } else {
                // unrecognized or non-PNG type, clear the favicon
                coBrandingRecord.setFavicon(null);
                coBrandingRecord.setFaviconName(null);
                coBrandingRecord.setFaviconSize(null);
            }
        }
    }

    /**
     * Same rules as the favicon, applied to the app icon bytes, name and size. A non-PNG or
     * unrecognized type clears all three.
     */
    private void applyAppIcon(
        Part appIcon,
        CoBrandingRecord coBrandingRecord
    ) throws IOException, IllegalArgumentException {
        if (appIcon != null) {
            LogoTypes fileType = LogoTypes.fromString(appIcon.getContentType());
            if (fileType != null && fileType.isPng()) {
                InputStream is = appIcon.getInputStream();
                byte[] newAppIcon = IOUtils.toByteArray(is);
                String fileName = appIcon.getSubmittedFileName();
                if (!Arrays.equals(coBrandingRecord.getAppIcon(), newAppIcon)) {
                    coBrandingRecord.setAppIcon(newAppIcon);
                    BrandDimension newSize = getIconSize(newAppIcon);
                    if (!Objects.equals(coBrandingRecord.getAppIconSize(), newSize)) {
                        coBrandingRecord.setAppIconSize(newSize);
                    }
                }
                if (!Objects.equals(coBrandingRecord.getAppIconName(), fileName)) {
                    coBrandingRecord.setAppIconName(fileName);
                }
            } else {
                // unrecognized or non-PNG type, clear the app icon
                coBrandingRecord.setAppIcon(null);
                coBrandingRecord.setAppIconName(null);
                coBrandingRecord.setAppIconSize(null);
            }
        }
    }

    /**
     * Decodes the image with ImageIO just to read its dimensions; for example, a 32×32 PNG yields
     * a BrandDimension of 32 by 32.
     */
    private static BrandDimension getIconSize(byte[] image) throws IOException {
        BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(image));
        return new BrandDimension(bufferedImage.getWidth(), bufferedImage.getHeight());
    }

    /**
     * Applies every part in a fixed order to the given record and returns that same instance. Each
     * getPart call may throw. If any step throws, the exception reaches saveConfig before
     * manager.saveConfig runs, so nothing is saved.
     */
    private CoBrandingRecord applyRecordChanges(
        HttpServletRequest request,
        CoBrandingRecord coBrandingRecord
    ) throws IOException, ServletException {
        applyEnabled(request.getPart("enabled"), coBrandingRecord);
        applyBackgroundColor(request.getPart("backgroundColor"), coBrandingRecord);
        applyTextColor(request.getPart("textColor"), coBrandingRecord);
        applyButtonColor(request.getPart("buttonColor"), coBrandingRecord);
        applyButtonTextColor(request.getPart("buttonTextColor"), coBrandingRecord);
        applyLogo(request.getPart("logo"), coBrandingRecord);
        applyFavicon(request.getPart("favicon"), coBrandingRecord);
        applyAppIcon(request.getPart("appIcon"), coBrandingRecord);
        return coBrandingRecord;
    }

    /**
     * Returns null in every path that returns. The outcome is reported through the response
     * status, and errors go through sendError.
     */
    private Object saveConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) throws IOException, ServletException {
        HttpServletRequest request = requestContext.getRequest();
        // The commons-fileupload check requires a POST whose content type starts with
        // "multipart/". Other requests get a 400 and change nothing.
        if (ServletFileUpload.isMultipartContent(request)) {
            try {
                CoBrandingManager manager = IgnitionGateway.get().getCoBrandingManager();
                // When a new record comes from createConfig, any field without a matching part
                // keeps the value createConfig gave it.
                CoBrandingRecord saved = manager.getRecord();
                // Modify saved record if present, otherwise create a new config
                manager.saveConfig(applyRecordChanges(request, saved != null ? saved : manager.createConfig()));
            } catch (IllegalArgumentException exception) {
                // A malformed value, including a NumberFormatException from color parsing, is
                // reported as 400 with the exception text. The exception is then rethrown to the
                // caller.
                log.debugf("Unable to save co-branding configuration, bad request format.", exception);
                httpServletResponse.sendError(
                    HttpServletResponse.SC_BAD_REQUEST,
                    exception.toString()
                );
                throw exception;
            } catch (Exception exception) {
                // Any other failure, including IO or servlet errors from reading parts, becomes a
                // 500 and is also rethrown.
                log.debugf("Unable to save co-branding configuration", exception);
                httpServletResponse.sendError(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    exception.toString()
                );
                throw exception;
            }
        } else {
            log.warn("Co-branding save request data is not multi-part.");
            httpServletResponse.sendError(
                HttpServletResponse.SC_BAD_REQUEST,
                "Invalid configuration in co-branding save request."
            );
            return null;
        }
        return null;
    }
}
