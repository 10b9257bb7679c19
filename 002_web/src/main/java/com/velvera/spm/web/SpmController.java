/*
 * Applies shared request handling to every controller as a ControllerAdvice, and RootController
 * also inherits it as its base class. Before each handler runs, one model-attribute method adds
 * the API version header and another reads the optional format parameter to force a JSON or XML
 * content type. Four exception handlers turn failures into an SpmResponse carrying a matching HTTP
 * status, with anything unmatched answered as 500. It also holds one lazily built Gson that writes
 * XMLGregorianCalendar values as their XML text.
 */
package com.velvera.spm.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
public class SpmController {
	/**
	 * Sent on every response in the X-SPM-API-Version header by setVaryResponseHeader.
	 */
	public static final String version = "1.5.0";
	private final Logger logger = LoggerFactory.getLogger(SpmController.class);
	/**
	 * Built by getGson. Because the constructor calls getGson, creating any SpmController or
	 * subclass instance builds it.
	 */
	private static Gson gson;

	public SpmController() {
		getGson();
	}

	/**
	 * format is matched without regard to case. "json" or "xml" fixes the content type. The empty
	 * default, or any other value, leaves the response alone so Spring's own negotiation decides.
	 * The raw value is exposed to handlers as the model attribute "format".
	 */
	@ModelAttribute("format")
	public String getContentFormat(HttpServletRequest request,
			@RequestParam(value = "format", defaultValue = "") String format, HttpServletResponse response) {
		if (format.equalsIgnoreCase("json")) {
			response.setContentType(MediaType.APPLICATION_JSON_VALUE);
			response.setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
		} else if (format.equalsIgnoreCase("xml")) {
			response.setContentType(MediaType.APPLICATION_XML_VALUE);
			response.setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_XML_VALUE);
		}

		return format;
	}

	/**
	 * Builds the shared instance on the first call and returns the same one on every later call.
	 * An XMLGregorianCalendar is written and read as its XML text, e.g. 2024-01-31T10:00:00.000Z.
	 */
	public static final Gson getGson() {
		if (gson == null) {
			gson = new GsonBuilder().registerTypeHierarchyAdapter(XMLGregorianCalendar.class, new TypeAdapter<XMLGregorianCalendar>() {
				@Override
				public void write(JsonWriter out, XMLGregorianCalendar value) throws IOException {
					out.value(value.toXMLFormat());
				}

				@Override
				public XMLGregorianCalendar read(JsonReader in) throws IOException {
					try {
						return DatatypeFactory.newInstance().newXMLGregorianCalendar(in.nextString());
					} catch (DatatypeConfigurationException e) {
						throw new IOException(e);
					}
				}
			}.nullSafe()).create();
		}
		return gson;
	}

	/**
	 * Spring picks the handler whose exception type is the closest match, so this catch-all only
	 * gets exceptions that the three handlers below do not declare.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public @ResponseBody SpmResponse handleException(Exception e) {
		// Logging with a null message still records the exception and its stack trace.
		logger.error(null, e);
		return new SpmResponse(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage());
	}

	@ExceptionHandler(HttpMediaTypeNotAcceptableException.class)
	@ResponseStatus(HttpStatus.NOT_ACCEPTABLE)
	public @ResponseBody SpmResponse handleException(HttpMediaTypeNotAcceptableException e, HttpServletResponse response) {
		logger.error(null, e);
		// The asked-for type cannot be written, so the error body is sent as JSON.
		response.setContentType(MediaType.APPLICATION_JSON_VALUE);
		return new SpmResponse(HttpStatus.NOT_ACCEPTABLE.value(), e.getMessage());
	}

	@ExceptionHandler(HttpRequestMethodNotSupportedException.class)
	@ResponseStatus(HttpStatus.METHOD_NOT_ALLOWED)
	public @ResponseBody SpmResponse handleException(HttpRequestMethodNotSupportedException e) {
		logger.error(null, e);
		return new SpmResponse(HttpStatus.METHOD_NOT_ALLOWED.value(), e.getMessage());
	}

	@ExceptionHandler(MissingServletRequestParameterException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public @ResponseBody SpmResponse handleException(MissingServletRequestParameterException e) {
		logger.error(null, e);
		return new SpmResponse(HttpStatus.BAD_REQUEST.value(), e.getMessage());
	}

	/**
	 * A void ModelAttribute method runs before each handler of the controllers this advice covers,
	 * so the version header is set before the handler writes its body.
	 */
	@ModelAttribute
	public void setVaryResponseHeader(HttpServletResponse response) {
		response.setHeader("X-SPM-API-Version", version);
	}
}
