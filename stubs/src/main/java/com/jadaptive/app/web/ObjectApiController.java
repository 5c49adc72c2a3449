/* Host stand-in: the framework's object API, for administrators; a user may delete a device that is theirs. */
package com.jadaptive.app.web;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.permissions.PermissionService;
import com.jadaptive.api.repository.UUIDEntity;
import com.jadaptive.app.Fields;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@ResponseBody
public class ObjectApiController {

	private final ObjectMapper mapper = JsonMapper.builder().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.disable(MapperFeature.USE_GETTERS_AS_SETTERS).build();

	@Autowired
	private ObjectCatalog catalog;

	@Autowired
	private PermissionService permissionService;

	@GetMapping("/app/api/objects/{resourceKey}")
	public List<UUIDEntity> list(@PathVariable String resourceKey) {
		permissionService.assertAdministrator();
		return catalog.list(catalog.type(resourceKey));
	}

	@GetMapping("/app/api/objects/{resourceKey}/{uuid}")
	public UUIDEntity get(@PathVariable String resourceKey, @PathVariable String uuid) {
		permissionService.assertAdministrator();
		return catalog.get(catalog.type(resourceKey), uuid);
	}

	/**
	 * Each posted value, and each element of a posted list, must pass its field's validators. An
	 * object with a stored uuid (or a singleton) is updated with the posted fields; another is new
	 * and gets its defaults before they apply.
	 */
	@PostMapping("/app/api/objects/{resourceKey}")
	public UUIDEntity save(@PathVariable String resourceKey, @RequestBody String body) throws IOException {
		permissionService.assertAdministrator();
		var type = catalog.type(resourceKey);
		var json = mapper.readTree(body);
		for (var field : Fields.objectFields(type)) {
			if (json.has(field.getName())) {
				var value = json.get(field.getName());
				for (var element : value.isArray() ? value : mapper.createArrayNode().add(value))
					Fields.check(field, element.isNull() ? null : element.asText());
			}
		}
		var uuid = json.path("uuid").asText("");
		var object = Fields.isSingleton(type) || !uuid.isEmpty() ? catalog.get(type, uuid) : catalog.newObject(type);
		object = mapper.readerForUpdating(object).readValue(json);
		catalog.save(object);
		return catalog.get(type, object.getUuid());
	}

	@DeleteMapping("/app/api/objects/{resourceKey}/{uuid}")
	public Map<String, Object> delete(@PathVariable String resourceKey, @PathVariable String uuid) {
		var object = catalog.get(catalog.type(resourceKey), uuid);
		var user = permissionService.getCurrentUser();
		if (user == null || !Objects.equals(Fields.property(object, "user"), user))
			permissionService.assertAdministrator();
		catalog.delete(object);
		return Map.of("success", true);
	}

	@ExceptionHandler(AccessDeniedException.class)
	public ResponseEntity<Map<String, Object>> denied(AccessDeniedException e) {
		return error(HttpStatus.FORBIDDEN, e);
	}

	@ExceptionHandler(ObjectNotFoundException.class)
	public ResponseEntity<Map<String, Object>> notFound(ObjectNotFoundException e) {
		return error(HttpStatus.NOT_FOUND, e);
	}

	@ExceptionHandler(RuntimeException.class)
	public ResponseEntity<Map<String, Object>> failed(RuntimeException e) {
		return error(HttpStatus.BAD_REQUEST, e);
	}

	private static ResponseEntity<Map<String, Object>> error(HttpStatus status, Exception e) {
		return ResponseEntity.status(status).body(Map.of("success", false, "message", Objects.toString(e.getMessage(), e.getClass().getName())));
	}
}
