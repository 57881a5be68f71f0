/*
 * Encodes Feign request bodies as URL-encoded form data when the request has no Content-Type or a
 * form-compatible one, and otherwise hands them to the wrapped SpringEncoder. The object is first
 * flattened into a multi-value map: a MultiValueMap is used as is, a Map is copied, and any other
 * bean goes through BeanConvert.toMap. The entries are then joined as encoded key=value pairs in
 * UTF-8.
 */
package com.cytetor.feign.encoder;

import com.cytetor.common.util.BeanConvert;
import com.cytetor.common.util.Convert;

import feign.RequestTemplate;
import feign.codec.EncodeException;
import feign.codec.Encoder;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 
 * Feign Client 端form表单请求编码器
 * 
 */
public class HelpFeighFormEncoder implements Encoder {

	private SpringEncoder encoder;
	
	public HelpFeighFormEncoder(SpringEncoder encoder) {
		this.encoder =encoder;
	}
	
	@Override
	public void encode(Object object, Type type, RequestTemplate requestTemplate) throws EncodeException {
		Collection<String> contentTypes = requestTemplate.headers().get("Content-Type");
		MediaType requestContentType = null;
		if(contentTypes!=null && !contentTypes.isEmpty()) {
			// Only the first Content-Type value is checked.
			String contentTypeValue = contentTypes.iterator().next();
			requestContentType = MediaType.valueOf(contentTypeValue);
		}
		if(requestContentType == null || MediaType.APPLICATION_FORM_URLENCODED.isCompatibleWith(requestContentType)) {
			// A null object leaves the template body and headers untouched.
			if(object != null) {
				//转换form数据(对象的表单化)
				MultiValueMap<String, Object> formData = null;
				if (object instanceof MultiValueMap) {
					formData = (MultiValueMap<String, Object>) object;
				} else {
					formData = new LinkedMultiValueMap<String, Object>();
					Map<String, Object> map = null;
					if(object instanceof Map) {
						map = (Map<String, Object>)object;
					}else {
						map = BeanConvert.toMap(object);
					}
					for (Map.Entry<String, ?> entry : map.entrySet()) {
						formData.add(entry.getKey(), entry.getValue());
					}
				}
				try {
					StringBuffer sb = new StringBuffer();
					Iterator<String> keys = formData.keySet().iterator();
					while(keys.hasNext()) {
						String key = keys.next();
						List<Object> arr = formData.get(key);
						// Each non-null value of a key yields its own pair, so key a with values 1
						// and 2 gives a=1&a=2, while null values are skipped.
						for(Object item : arr) {
							if(item!=null) {
								sb.append("&");
								sb.append(URLEncoder.encode(Convert.toString(key),"UTF-8"));
								sb.append("=");
								sb.append(URLEncoder.encode(Convert.toString(item),"UTF-8"));
							}
						}
					}
					String body = null;
					// Every pair starts with '&', so the first character is cut off; with no pairs
					// the body is an empty string.
					if(sb.length()>0) {
						body = sb.substring(1);
					}else {
						body = "";
					}
					requestTemplate.body(body);
					requestTemplate.header("Content-Type", "application/x-www-form-urlencoded");
				}catch(Exception e) {
					// Failures such as an unsupported charset from URLEncoder surface as Feign's
					// EncodeException.
					throw new EncodeException("Feign客户端请求编码异常", e);
				}
			}
		}else {
			encoder.encode(object, type, requestTemplate);
		}
	}

}
