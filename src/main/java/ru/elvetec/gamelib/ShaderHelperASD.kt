package ru.elvetec.gamelib

import android.opengl.GLES20

// Класс для компиляции шейдеров
object ShaderHelperASD {
	private const val TAG = "ShaderHelper"

	// Компилируем шейдер.
	fun compileShader(shaderType: Int, shaderSource: String): Int {
		// This returns a nonzero handle or throws. A failed shader is deleted before the throw.
		var shaderHandle = GLES20.glCreateShader(shaderType)
		var error:String? = null
		// If glCreateShader returns 0, error stays null, so the exception has no message.
		if (shaderHandle != 0)
			try {
				// Передаем в шейдер исходный код.
				GLES20.glShaderSource(shaderHandle, shaderSource)

				// Компилируем шейдер.
				GLES20.glCompileShader(shaderHandle)

				// Получаем статус компиляции.
				val compileStatus = IntArray(1)
				GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0)

				// Если компиляция завершилась с ошибкой, удаляем шейдер.
				if (compileStatus[0] == 0) {
					error = ("Error compiling shader " + shaderType + ":"
							+ GLES20.glGetShaderInfoLog(shaderHandle))
					println(error)
					GLES20.glDeleteShader(shaderHandle)
					shaderHandle = 0
				}
			}catch (e:Throwable){
				e.printStackTrace()
			}

		if (shaderHandle == 0) {
			// Если не удалось создать шейдер, выводим исходный код и бросаем исключение.
			println(shaderSource)

			throw RuntimeException(error)
		}

		return shaderHandle
	}

	// Связывает вершинный шейдер c фрагментным в программе
	fun createAndLinkProgram(vertexShaderHandle: Int, fragmentShaderHandle: Int,
	                         attributes: Array<String>?): Int {
		// A zero handle from glCreateProgram is returned without linking or throwing.
		var programHandle = GLES20.glCreateProgram()

		if (programHandle != 0) {
			// Привязка полученного кода вершинного шейдера к программе.
			GLES20.glAttachShader(programHandle, vertexShaderHandle)

			// Привязка полученного кода фрагментного шейдера к программе.
			GLES20.glAttachShader(programHandle, fragmentShaderHandle)

			// Привязка атрибутов
			if (attributes != null) {
				val size = attributes.size
				for (i in 0 until size) {
					// Attribute i gets location i. Binding must precede the link, since GL applies
					// locations at link time.
					GLES20.glBindAttribLocation(programHandle, i, attributes[i])
				}
			}

			// Связываем два шейдера вместе.
			linkProgram(programHandle)
		}

		return programHandle
	}

	/**
	 * This throws after deleting a program that fails to link.
	 */
	private fun linkProgram(handle: Int) {
		var programHandle = handle
		var error:String? = null

		// Связываем два шейдера вместе.
		GLES20.glLinkProgram(programHandle)

		// Получаем статус завершения этапа компоновки.
		val linkStatusArray = IntArray(1)
		GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatusArray, 0)

		// Если связь не удалась, удаляем программу.
		if (linkStatusArray[0] == 0) {
			error = "Error creating program:" + GLES20.glGetProgramInfoLog(programHandle)
			println(error)

			GLES20.glDeleteProgram(programHandle)
			programHandle = 0
		}

		if (programHandle == 0)
			throw RuntimeException(error)

		// On success the program is made current as a side effect.
		GLES20.glUseProgram(programHandle)
	}
}
